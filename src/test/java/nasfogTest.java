/*
 * Tests the nasfog applet by acting as its AppletStub and AppletContext: parameters come from a
 * map where test pairs override the defaults, and the document base is a temporary folder holding
 * a generated PNG. getImage blocks on a latch, so a test can capture the loading screen before the
 * image arrives. Most tests launch, wait for loading, advance frames by invoking the private
 * moveFog on the event thread, then paint offscreen and check pixels, fog values, status messages
 * and shown URLs. stopHost releases the latch and stops the applet after each test.
 */
import static org.junit.Assert.*;

import java.applet.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Plays nasfog's host: parameters from a map, a temporary folder as document base. */
public class nasfogTest implements AppletStub, AppletContext {
	/**
	 * Size of the generated image; the applet is laid out 20 by 10 pixels larger, so its
	 * background can be sampled outside the image area.
	 */
	static final int W = 60, H = 40;
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	final Map<String, String> params = new HashMap<>();
	final List<String> status = new ArrayList<>();
	final List<URL> shown = new ArrayList<>();
	/**
	 * imageAsked opens when nasfog calls getImage; imageGiven holds that call until the test
	 * releases it.
	 */
	final CountDownLatch imageAsked = new CountDownLatch(1), imageGiven = new CountDownLatch(1);
	/**
	 * images counts getImage calls; resizedW and resizedH keep the last appletResize arguments.
	 */
	int images, resizedW, resizedH;
	Frame frame;
	nasfog applet;

	/** Shows nasfog in a frame, then init and start with the given parameters over the tag's own. */
	void launch(String... kv) throws Exception {
		// Each pixel encodes its position as red 2x, green 3y, blue 100, so pixel (7,5) is
		// (14,15,100); the largest values, 118 and 117, stay within 255.
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				img.setRGB(x, y, new Color(x * 2, y * 3, 100).getRGB());
		ImageIO.write(img, "png", dir.newFile("tiny.png"));
		// With a delay of 100000 ms, going by computesOneFrameEveryDelay, the animation thread
		// computes no frame during a test, so frames come only from nextFrame.
		String[] all = {"image", "tiny.png", "border", "0", "delay", "100000", "url", "http://nasfog.example/",
			"fogspeed", "4", "foglevel", "1"};
		for (int i = 0; i < all.length; i += 2) params.put(all[i], all[i + 1]);
		// HashMap.put overwrites, so a pair passed by the test replaces the default of the same
		// name.
		for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
		applet = new nasfog();
		applet.setStub(this);
		frame = new Frame();
		frame.setUndecorated(true);
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, W + 20, H + 10);
		frame.setBounds(0, 0, W + 20, H + 10);
		frame.setVisible(true);
		// Waits until the frame is shown, so getLocationOnScreen works once init and start run.
		new Robot().waitForIdle();
		applet.init();
		applet.start();
	}

	void launchLoaded(String... kv) throws Exception {
		launch(kv);
		awaitLoaded();
	}

	/** Hands the image over and waits until nasfog has loaded it and painted its first frame. */
	void awaitLoaded() throws Exception {
		imageGiven.countDown();
		// Polls every 10 ms, for about five seconds at most.
		for (int i = 0; i < 500 && !applet.loaded; i++) Thread.sleep(10);
		assertTrue(applet.loaded);
		// The pause plus an empty event-thread task lets pending paint events run before the test
		// reads pixels.
		Thread.sleep(200);
		onEdt(() -> {});
	}

	@After public void stopHost() {
		// Releases the latch in case the test never did, so a thread blocked in getImage can
		// return.
		imageGiven.countDown();
		if (applet != null) applet.stop();
		if (frame != null) frame.dispose();
	}

	void onEdt(Runnable r) throws Exception { EventQueue.invokeAndWait(r); }

	/** The next frame, as the animation thread computes it when its delay ends. */
	void nextFrame() throws Exception {
		// moveFog is private, so it is reached by reflection and run on the event thread, the same
		// thread painted() uses.
		Method m = nasfog.class.getDeclaredMethod("moveFog");
		m.setAccessible(true);
		onEdt(() -> { try { m.invoke(applet); } catch (Exception e) { throw new RuntimeException(e); } });
	}

	BufferedImage painted() throws Exception {
		// Only W by H pixels are captured, so drawing beyond the image area is clipped away.
		BufferedImage shot = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> applet.paint(shot.getGraphics()));
		return shot;
	}

	void mouse(int id) throws Exception {
		onEdt(() -> applet.dispatchEvent(new MouseEvent(applet, id, 0, 0, 5, 5, 1, false)));
	}

	@Test public void showsLoadingThenLoadsImageAndSizesToIt() throws Exception {
		launch();
		assertTrue(imageAsked.await(10, TimeUnit.SECONDS));
		Toolkit.getDefaultToolkit().sync();
		Rectangle r = new Rectangle(applet.getLocationOnScreen(), applet.getSize());
		BufferedImage screen = new Robot().createScreenCapture(r);
		// Point (W+15, H+5) lies inside the applet but outside the image area; the loading screen
		// is expected to be green (0,150,0) there.
		assertEquals(new Color(0, 150, 0).getRGB(), screen.getRGB(W + 15, H + 5));
		int white = 0;
		for (int y = 15; y < 28; y++)
			for (int x = 2; x < W + 20; x++)
				if (screen.getRGB(x, y) == Color.white.getRGB()) white++;
		assertTrue("Loading text drawn", white > 10);
		awaitLoaded();
		assertEquals(W, resizedW);
		assertEquals(H, resizedH);
		assertEquals(new Dimension(W, H), applet.getMinimumSize());
		// Masking drops the alpha byte, comparing RGB only; pixel (7,5) should hold (14,15,100).
		assertEquals(new Color(7 * 2, 5 * 3, 100).getRGB() & 0xFFFFFF, applet.pixels[5 * W + 7] & 0xFFFFFF);
	}

	@Test public void fogStaysInCapShiftsLeftAndBlendsTowardsWhite() throws Exception {
		launchLoaded("foglevel", "2");
		// Upper bound expected for fog values at foglevel 2.
		int cap = 2 * 40 + 50;
		for (int j = 0; j < H; j++)
			for (int i = 0; i < W; i++) {
				int f = applet.fog[j * W + i];
				// The top row must be seeded with zero fog.
				assertTrue("seeded " + f, f >= 0 && f <= cap && (j > 0 || f == 0));
			}
		int[] before = applet.fog.clone();
		nextFrame();
		for (int j = 0; j < H; j++)
			for (int i = 0; i < W; i++) {
				int f = applet.fog[j * W + i];
				// With fogspeed 4 each frame shifts fog left by four columns; the rightmost four
				// get fresh values within the cap.
				if (i < W - 4) assertEquals(before[j * W + i + 4], f);
				else assertTrue("fresh " + f, f >= 0 && f <= cap);
			}
		BufferedImage shot = painted();
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int f = applet.fog[y * W + x];
				Color c = new Color(shot.getRGB(x, y));
				// Weights are (250 - f) for the image and (f + 150) for white, summing to 400; f =
				// 0 gives 250/400 image, f = 130 gives 120/400.
				assertEquals(((250 - f) * x * 2 + (f + 150) * 255) / 400, c.getRed());
				assertEquals(((250 - f) * y * 3 + (f + 150) * 255) / 400, c.getGreen());
				assertEquals(((250 - f) * 100 + (f + 150) * 255) / 400, c.getBlue());
			}
	}

	@Test public void computesOneFrameEveryDelay() throws Exception {
		launchLoaded("delay", "1500");
		int[] first = applet.fog.clone();
		// At 500 ms of a 1500 ms delay no frame is due; after 2500 ms at least one must be.
		Thread.sleep(500);
		assertArrayEquals(first, applet.fog);
		Thread.sleep(2000);
		assertFalse(Arrays.equals(first, applet.fog));
	}

	@Test public void drawsNestedGreyBorder() throws Exception {
		launchLoaded("border", "3");
		nextFrame();
		BufferedImage shot = painted();
		Color grey = new Color(128, 128, 128);
		// With border 3, the three leftmost columns are brighter grey, the three rightmost darker,
		// and column 3 is image.
		for (int i = 0; i < 3; i++) {
			assertEquals(grey.brighter().getRGB(), shot.getRGB(i, H / 2));
			assertEquals(grey.darker().getRGB(), shot.getRGB(W - 1 - i, H / 2));
		}
		assertNotEquals(grey.brighter().getRGB(), shot.getRGB(3, H / 2));
	}

	int whiteAtBottomRight(BufferedImage shot) {
		int n = 0;
		// Counts white pixels in the lower half and right two-thirds, where the hover text is
		// expected.
		for (int y = H / 2; y < H; y++)
			for (int x = W / 3; x < W; x++)
				if (shot.getRGB(x, y) == Color.white.getRGB()) n++;
		return n;
	}

	@Test public void hoverShowsCopyrightAndUrlUntilTheMouseLeaves() throws Exception {
		launchLoaded();
		nextFrame();
		assertEquals(0, whiteAtBottomRight(painted()));
		mouse(MouseEvent.MOUSE_MOVED);
		assertEquals("http://nasfog.example/", status.get(status.size() - 1));
		assertTrue(whiteAtBottomRight(painted()) > 10);
		mouse(MouseEvent.MOUSE_EXITED);
		assertEquals("nasfog by Sample Coder (C) 2000", status.get(status.size() - 1));
		nextFrame();
		assertEquals(0, whiteAtBottomRight(painted()));
	}

	@Test public void clickShowsUrlResolvedAgainstDocumentBase() throws Exception {
		launchLoaded("url", "page.html");
		mouse(MouseEvent.MOUSE_PRESSED);
		// A relative URL must be resolved against the temporary folder's URL.
		assertEquals(Collections.singletonList(new URL(getDocumentBase(), "page.html")), shown);
	}

	@Test public void malformedUrlIsCaughtAndPrinted() throws Exception {
		// An unknown protocol makes the URL constructor throw MalformedURLException, whose
		// printout is captured from System.err; finally restores the original stream.
		launchLoaded("url", "nosuch://x");
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			mouse(MouseEvent.MOUSE_PRESSED);
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("MalformedURLException"));
		assertTrue(shown.isEmpty());
	}

	@Test public void stopEndsThreadAndStartResumesWithoutLoading() throws Exception {
		launchLoaded();
		Thread first = applet.thread;
		int[] pixels = applet.pixels;
		applet.stop();
		first.join(5000);
		assertFalse(first.isAlive());
		applet.start();
		assertTrue(applet.thread.isAlive());
		Thread.sleep(300);
		assertSame(pixels, applet.pixels);
		// A restart must reuse the pixel buffer and ask for the image only once.
		assertEquals(1, images);
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() {
		// The temporary folder root serves as both document base and code base.
		try { return dir.getRoot().toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); }
	}
	public URL getCodeBase() { return getDocumentBase(); }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int w, int h) { resizedW = w; resizedH = h; }

	// AppletContext
	public Image getImage(URL url) {
		images++;
		imageAsked.countDown();
		// An interrupt just ends the wait, and the image is loaded anyway.
		try { imageGiven.await(); } catch (InterruptedException e) { }
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	public void showStatus(String s) { status.add(s); }
	public void showDocument(URL url) { shown.add(url); }
	public void showDocument(URL url, String target) { shown.add(url); }
	/**
	 * Features nasfog is not tested with return null or empty results.
	 */
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
