#!/usr/bin/env bash
# Stops a server started in the background by one of the start.sh scripts here:
# SIGTERM to the pid in PIDFILE, SIGKILL after 30 s. Usage: stop-process.sh NAME PIDFILE
set -uo pipefail
NAME="$1"
PIDFILE="$2"
[ -f "$PIDFILE" ] || { echo "$NAME not running (no $PIDFILE)"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for ((i = 0; i < 30; i++)); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "$NAME (pid $PID) stopped"
else
  echo "$NAME process $PID was not running"
fi
rm -f "$PIDFILE"
