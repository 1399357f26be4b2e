#!/usr/bin/env bash
# Starts the real GraphHopper server (com.graphhopper:graphhopper-web 11.0), standing in for the self-hosted
# router of GraphHopperClient, on http://127.0.0.1:8989 with the synthetic network of normandie_osm.py.
# Usage: stubs/graphhopper.sh [start|run|stop]  (start: background, waits until ready; run: foreground)
# Jar, network, graph cache, pid and log go under target/stubs/.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target/stubs
jar=$out/graphhopper-web-11.0.jar
pid=$out/graphhopper.pid
log=$out/graphhopper.log
mkdir -p "$out"
cd "$root"

prepare() {
  # Run outside the project, so that its pom.xml plays no part.
  [ -f "$jar" ] || (cd "$out" && mvn -q dependency:copy -Dartifact=com.graphhopper:graphhopper-web:11.0 -DoutputDirectory="$out")
  if [ stubs/normandie_osm.py -nt "$out/normandie.osm" ]; then
    rm -rf "$out/graph-cache"
    python3 stubs/normandie_osm.py "$out/normandie.osm"
  fi
}
running() { [ -f "$pid" ] && kill -0 "$(cat "$pid")" 2>/dev/null; }
ready() { curl -sf http://127.0.0.1:8989/health >/dev/null; }
# The GraphHopper listening on 8989, should its pid file be gone (e.g. after mvn clean).
listener() {
  local p; p=$(ss -ltnpH 'sport = :8989' 2>/dev/null | grep -o 'pid=[0-9]*' | head -1 | cut -d= -f2)
  [ -n "$p" ] && grep -q graphhopper-web "/proc/$p/cmdline" && echo "$p"
}
cmd=(java -Xmx512m -jar "$jar" server stubs/graphhopper.yml)

case ${1:-start} in
  run) prepare; exec "${cmd[@]}" ;;
  start)
    if ready; then echo "GraphHopper already running on http://127.0.0.1:8989"; exit 0; fi
    prepare
    "${cmd[@]}" >"$log" 2>&1 &
    gh=$!
    echo $gh >"$pid"
    for _ in $(seq 240); do
      if ready; then echo "GraphHopper ready on http://127.0.0.1:8989 (pid $gh, log $log)"; exit 0; fi
      kill -0 $gh 2>/dev/null || { tail -20 "$log"; rm -f "$pid"; echo "GraphHopper failed to start" >&2; exit 1; }
      sleep 0.5
    done
    echo "GraphHopper not ready after 120 s, see $log" >&2; exit 1 ;;
  stop)
    p=$(running && cat "$pid" || listener || true)
    if [ -n "$p" ]; then kill "$p"; while kill -0 "$p" 2>/dev/null; do sleep 0.2; done; echo "GraphHopper stopped"; fi
    rm -f "$pid" ;;
  *) echo "usage: $0 [start|run|stop]" >&2; exit 2 ;;
esac
