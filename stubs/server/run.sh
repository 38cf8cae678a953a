#!/usr/bin/env bash
# Starts/stops the stand-in server as its own JVM (build it first: mvn -B -o install -pl stubs/server, or the
# reactor build). Usage: run.sh start | stop | fg   (start: background, waits until it listens; log target/server.log)
# STUB_JAVA_OPTS (e.g. -Dstub.web=127.0.0.2 -Dstub.socket=127.0.0.3 -Dstub.plain=127.0.0.4) moves its addresses.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pidf=$here/target/server.pid log=$here/target/server.log
cmd=(java ${STUB_JAVA_OPTS:-} -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" stub.MainKt "$here")
case ${1:-fg} in
  fg) exec "${cmd[@]}" ;;
  start)
    "$0" stop
    rm -f "$log"  # else the loop below may find the last run's READY before the new server truncates the log
    nohup "${cmd[@]}" >"$log" 2>&1 &
    echo $! >"$pidf"
    for _ in $(seq 1 150); do
      grep -q "STUB SERVER READY" "$log" 2>/dev/null && { echo "stub server up (pid $(cat "$pidf"))"; exit 0; }
      kill -0 "$(cat "$pidf")" 2>/dev/null || break
      sleep 0.2
    done
    cat "$log" >&2; echo "stub server did not start" >&2; exit 1 ;;
  stop)
    if [ -f "$pidf" ]; then kill "$(cat "$pidf")" 2>/dev/null || true; while kill -0 "$(cat "$pidf")" 2>/dev/null; do sleep 0.1; done; rm -f "$pidf"; fi ;;
esac
