#!/usr/bin/env bash
# Starts the stand-in of the app's backend (Backend.kt) on http://127.0.0.1:PORT, with the GraphHopper it routes
# on (graphhopper.sh start). Usage: stubs/backend.sh [port=8080] [key=dev-key] [scenario=stubs/scenario.tsv]
# The backend runs in the foreground (Ctrl-C stops it); GraphHopper stays up until `stubs/graphhopper.sh stop`.
# It runs from the Maven build, where stubs/ is a test-source root (target/test-classes/stubs).
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/graphhopper.sh start
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/stubs/classpath.txt >/dev/null
exec java -cp "target/test-classes:target/classes:$(cat target/stubs/classpath.txt)" stubs.Backend "$@"
