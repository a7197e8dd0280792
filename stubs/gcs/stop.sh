#!/usr/bin/env bash
# Stand-in for tests and local runs: stops the Google Cloud Storage stand-in started by start.sh.
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/target/gcs.pid"
[ -f "$PIDFILE" ] || { echo "GCS stand-in not running (no $PIDFILE)"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  echo "GCS stand-in (pid $PID) stopped"
else
  echo "GCS stand-in process $PID was not running"
fi
rm -f "$PIDFILE"
