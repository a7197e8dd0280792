#!/usr/bin/env bash
# Stops the Azurite server started by start.sh (SIGTERM to the pid in target/azurite.pid).
set -uo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/target/azurite.pid"
[ -f "$PIDFILE" ] || { echo "Azurite not running (no $PIDFILE)"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for ((i = 0; i < 30; i++)); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "Azurite (pid $PID) stopped"
else
  echo "Azurite process $PID was not running"
fi
rm -f "$PIDFILE"
