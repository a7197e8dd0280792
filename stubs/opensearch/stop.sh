#!/usr/bin/env bash
# Stand-in launcher for tests and local runs: stops the OpenSearch 3.3.2 node started by start.sh
# (SIGTERM to the pid in target/opensearch.pid, SIGKILL after 30 s).
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/target/opensearch.pid"
[ -f "$PIDFILE" ] || { echo "OpenSearch not running (no $PIDFILE)"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for ((i = 0; i < 30; i++)); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "OpenSearch (pid $PID) stopped"
else
  echo "OpenSearch process $PID was not running"
fi
rm -f "$PIDFILE"
