#!/usr/bin/env bash
# Stops the s3mock server started by start.sh (SIGTERM to the pid in target/s3mock.pid, SIGKILL after 30 s).
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/target/s3mock.pid"
[ -f "$PIDFILE" ] || { echo "s3mock not running (no $PIDFILE)"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for ((i = 0; i < 30; i++)); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "s3mock (pid $PID) stopped"
else
  echo "s3mock process $PID was not running"
fi
rm -f "$PIDFILE"
