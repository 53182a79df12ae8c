#!/bin/bash
# Starts nasfog in its host, IcedTea-Web's javaws: builds the jar, serves this folder on localhost
# at nasfog.jnlp's codebase and runs the JNLP. Arguments go to javaws before -jnlp, e.g.
#   ./run.sh -param image=img/other.jpg border=6
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
python3 -m http.server 8790 --bind 127.0.0.1 >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8790) 2>/dev/null; do sleep 0.2; done
javaws -Xnofork "$@" -jnlp http://localhost:8790/nasfog.jnlp
