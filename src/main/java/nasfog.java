import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;

/*nasfog.java
	Draws an image with drifting fog over it.
		  Try different parameters and images!

	<APPLET
     CODE="nasfog.class"     
     WIDTH="350" HEIGHT="300">
     <PARAM name="image" value="img/jtux.jpg">
     <PARAM name="border" value="2">
     <PARAM name="delay" value="10">
     <PARAM name="url" value="http://nasfog.example/">  
	 <PARAM name="fogspeed" value="10">
	 <PARAM name="foglevel" value="1">  
    </APPLET>
 */

 
public class nasfog extends Applet implements Runnable {
    //Parameters from <APPLET> tags
	String  imageFile;
	Image photo; 
	// Image buffer variables
	Image offScreenImage;
	Graphics offScreenGraphics;
/** drawing variables */
    /** width, height of the image */
     int width, height; 
     int border=0;

    // pause between frames, in milliseconds
	int delay = 100;
	
		
// Variables for altering the image: Color model etc..
	int [] pixels;
        int [] newPixels;	
	int[] fog;
	private	 int fogspeed=10;
	private  int foglevel=1;
	private  int df=40;

	MediaTracker tracker;
	Thread thread = null;
	boolean loaded = false;
	boolean showCopyright = false;
	String url = null;

    public int blue(int y, int x)
    {
        return pixels[ y * width + x] & 0xFF;
    }

    private synchronized void buildImage()
    {
        photo = createImage(new MemoryImageSource(width, height,newPixels,0,width));
    }
	
    private void grabPixels()
    {
        PixelGrabber pg =
			new PixelGrabber(photo,0,0,width,height,pixels,0,width);
        try
		  {
            pg.grabPixels();
		  }
        catch (InterruptedException e)
		  {
		  }
    }
	
	
    public int green(int y, int x)
    {
        return (pixels[y * width + x] & 0xFF00) >> 8;
    }
	
    /**
     * Missing "border", "delay", "fogspeed" or "foglevel" parameters make new Integer(null) throw,
     * so all four must be present in the applet tag.
     */
    public void init()
	 {
	super.init();
        width = size().width;
        height = size().height;
	//Get images,color from HTML Parameters
        imageFile = getParameter("image");
        border=(new Integer(getParameter("border"))).intValue();
        delay=(new Integer(getParameter("delay"))).intValue();
        url = getParameter("url");
        fogspeed=(new Integer(getParameter("fogspeed"))).intValue();
        foglevel=(new Integer(getParameter("foglevel"))).intValue();
        // Maps the level to the fog cap: level 1 gives 90, level 5 gives 250. Levels above 5 go
        // past 250, which turns the blend weight 250-fog negative and can push Color out of its 0
        // to 255 range.
        foglevel=foglevel*40+50;
	// Larger FOGLEVEL => more fog
        }
	public Dimension minimumSize()
	 {
        return new Dimension(width,height);
	 }
	
    public boolean mouseDown(Event e, int ex, int ey)
	 {
	try {
	 URL nasfogURL = new URL(getDocumentBase(), url);
	 getAppletContext().showDocument(nasfogURL);
	}
	catch (Exception exc) {

	 exc.printStackTrace();
	}
      	return true;
	 }
    public boolean mouseExit(Event e, int ex, int ey)
	 {
	showCopyright=false;
	showStatus ("nasfog by Sample Coder (C) 2000");
	return true;
	 }
    public boolean mouseMove(Event e, int ex, int ey)
	 {
	showCopyright=true;
	showStatus (url);
	return true;

	 }
	
	
   /* We have a buffer for the image. We paint it then. 
      (double buffering) */
    public void paint(Graphics g)
	 {
        if (!loaded)
            return;
	// photo is non-null only right after moveFog builds a frame, so the fogged image is copied
	// into the buffer once and later repaints reuse the buffer.
	synchronized (this) {
	if (photo!=null) {this.offScreenGraphics.drawImage(photo, 0, 0, this);
	 photo=null;
	}// Each new frame is drawn into the buffer only once
	}
	// Draw a border
	 if (border!=0){ offScreenGraphics.setColor(Color.gray);
	  for (int i=0;i<border;i++)
	   this.offScreenGraphics.
	    draw3DRect(i, i, width-1-i*2, height-1-i*2, true);
	 }

        if (showCopyright)
	 {
	  this.offScreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
	  String cr = "(C) Sample Coder";
	  // The text is placed inside the border at the bottom-right corner, with a two-pixel margin.
	  int baseX = this.width-1 - 2 -
	   this.offScreenGraphics.getFontMetrics().stringWidth(cr) -
(border);
	  int baseY = this.height-1 - 2 - (border);

      // Now write the text at each of the places slightly offset to create the
      // drop shadow effect.
	 this.offScreenGraphics.setColor(Color.blue);
	 // Four copies at one-pixel offsets in blue make an outline around the white text drawn last.
	 this.offScreenGraphics.drawString(cr, baseX, baseY - 1);
	 this.offScreenGraphics.drawString(cr, baseX, baseY + 1);
	 this.offScreenGraphics.drawString(cr, baseX - 1, baseY);
	 this.offScreenGraphics.drawString(cr, baseX + 1, baseY);
	 this.offScreenGraphics.setColor(Color.white);
	 this.offScreenGraphics.drawString(cr, baseX, baseY);
	}
// Now copy the contents of the image buffer to the graphics object
	g.drawImage(offScreenImage, 0, 0, this);

	 }
	 public Dimension preferredSize()
	 {
        return new Dimension(width,height);
	 }
    
/**
	Shifts the fog left by fogspeed columns, generates new fog on the
	right edge and blends it over the original image.
 * */
	private  void moveFog()
	 {
        int i,j, k;
	int dx=0;
	for (j=0; j < height; j++)
		 for (i=fogspeed;i<width;i++)
 		  {
	  		k=j*width+i;
			// Ascending i reads fog[k] before any later step overwrites it, so each row shifts
			// left by fogspeed columns. fogspeed must be below width, or the fresh-column loops
			// below index before the row.
			fog[k-fogspeed]=fog[k];
		 }
		 for (i=width-fogspeed;i<width;i++)
		  {
		   if ( (int) (Math.random()*10 ) >=5)
		    {
		     // Row 0 random walk: each new column is its left neighbour plus or minus up to df-1,
		     // so fog drifts instead of jumping.
		     k=fog[i-1]+(int) (Math.random()*df);
		    }
		   else
			 k= fog[i-1]-(int) (Math.random()*df);
			 // The chain checks foglevel only when k is at most 255, so with a foglevel of 255 or
			 // less every value ends in 0..foglevel.
			 if (k<0) k=0;
			 else if (k>255) k=255; 
			 else if (k>foglevel) k=foglevel;
		     fog[i]=k;
		  }
		for (j=1;j<height;j++)
		 {
		 for (i=width-fogspeed;i<width;i++)
		  {
		   k=j*width+i;
		   if ( (int) (Math.random()*10 ) >=5)
		    {
		     dx=fog[(j-1)*width+i]+(int) (Math.random()*df);
		    }
		   else
		     dx=fog[(j-1)*width+i]-(int) (Math.random()*df);
		   if (dx<0) dx=0;
		   else if (dx>255) dx=255; 
		   else if (dx>foglevel) dx=foglevel;
		   // Averaging with the left neighbour smooths the new columns horizontally while the row
		   // above gives vertical continuity.
		   fog[k]= (fog[k-1]+dx)/2;
		  }
		 }
		for (j=0;j<height;j++)
		 {
		  for (i=0;i<width;i++)
		   {
		    k=j*width+i;
		    // Higher fog value => pixel blended further towards white
		    setRGB( j,i,
		    	((250-fog[k])*red(j,i)+ (fog[k]+150)*255)/400,
		 	((250-fog[k])*green(j,i)+(fog[k]+150)*255)/400,
			((250-fog[k])*blue(j,i)+ (fog[k]+150)*255)/400);

                  }
                 }
		 // photo is replaced with the new frame; paint draws it once and then clears it.
		 buildImage();
	}
    public int red(int y,int x)
	 {
                return (pixels[ y * width + x] & 0xFF0000) >> 16;
	 }
    /**
     The current image is completely loaded and then offscreen buffers
    are created from it. The loading is done in the run() method to stop
    the problem of double buffering on the screen before the image has
    been created. Then the fog animates itself.
     */
    public void run()
	 {
        // The first run does the loading here rather than in init, so paint skips drawing until
        // loaded is set and the buffers exist.
        if (!loaded)
	 {
            Graphics g = getGraphics();
            g.setColor(new Color(0, 150, 0));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.black);
            g.drawString("Loading \"" + imageFile + "\"...", 4, 29);
            g.setColor(Color.white);
            g.drawString("Loading \"" + imageFile + "\"...", 2, 27);
            g.dispose();

	    tracker = new MediaTracker(this);
            photo = getImage(getDocumentBase(), imageFile);
            tracker.addImage(photo, 0);       // Register the image
            waitForImage();                   // Wait for the media tracker
            if (tracker.isErrorID(0))
	     {
	        showStatus("Cannot load \"" + imageFile + "\"");
	        return;
	     }
            // Width and height are read only after the tracker finishes; before that getWidth and
            // getHeight can return -1.
            width = photo.getWidth(this);     // Calculate the width
            height = photo.getHeight(this);   // Calculate the height
            resize(width, height);           // Resize
	    pixels = new int[height * width];
	    newPixels = new int[height * width];
            fog = new int[height * width];
            grabPixels();
            buildImage();
            offScreenImage = createImage(width, height);
            offScreenGraphics = offScreenImage.getGraphics();
                int i,j;
		int dy=0;
		int dx=0;
		// Row 0 stays all zero from array creation. Every later row starts with a random walk in
		// column 0 and then smooths across, seeding the fog field.
		for (j=1; j < height; j++)
		 {      if ( (int) (Math.random()*10 ) >=5)
		    {dy=fog[(j-1)*width]+(int) (Math.random()*df);}
		   else 
		    dy= fog[(j-1)*width]-(int) (Math.random()*df);
		   if (dy<0) dy=0;
		   else if (dy>255) dy=255; 
		   else if (dy>foglevel) dy=foglevel;
		   fog[j*width]=dy;
		   for (i=1;i<width;i++)
		    {
		     if ( (int) (Math.random()*10 ) >=5)
		      {
		 	dx=fog[(j-1)*width+i]+(int) (Math.random()*df);
		      }
		     else
		      dx= fog[(j-1)*width+i]-(int) (Math.random()*df);
		      if (dx<0) dx=0;
			else if (dx>255) dx=255; 
			else if (dx>foglevel) dx=foglevel;
			 fog[j*width+i]=( fog[j*width+i-1]+ dx)/2;
		    }
		 }
            loaded = true;
	}
	// Lower than normal priority keeps the animation from starving the browser's own threads.
	Thread.currentThread().setPriority(4);
			while (true)
			 {       repaint();
				 try { Thread.sleep(delay); }
				 catch (InterruptedException e) { }
				 // Each cycle repaints the previous frame, sleeps for delay ms, then computes the
				 // next frame.
				 moveFog();
			 }
	}
    /**
     * Only the upper bound is clamped, so callers must not pass negatives.
     */
    public void setRGB(int y,int x,int red, int green, int blue){
              if (red>255) { red=255; }
	      if (green>255){ green=255;}
	      if (blue>255){ blue=255;}
	      newPixels[ y * width + x] = (new Color(red,green,blue)).getRGB();
	}
	
/** Standard starting and shutdown methods */
    public void start()
	 {
	if(thread == null)
	 {
		thread = new Thread(this);
		thread.start();
	 }
	 }
    public void stop()
	 {
        if((thread != null) && (thread.isAlive()))
            thread.stop();
        thread = null;
	 }
/** Paint directly without clearing the background first */
    public void update(Graphics g)
	 {
        paint(g);
	 }
/** Wait for the image to be completely loaded so that getHeight/
getWidth will work as required. */
    private void waitForImage()
	 {
        // Passing true to checkID also starts loading the image if it has not begun.
        while (!tracker.checkID(0, true))
	 {
            try
		  {
		Thread.sleep(20);
		  }
            catch (Exception fe){}
	 }
	 }
	
	
	
	
}
