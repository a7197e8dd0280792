#!/usr/bin/env bash
# Sourced by the start.sh scripts of the servers and stand-ins: await_start NAME PIDFILE LOG SECONDS waits
# until the script's up function answers, for at most SECONDS. A server that dies is reported with the end
# of its log; one that does not answer in time is stopped through the script's stop.sh. Returns 0 when up.
await_start() {
  local name="$1" pidfile="$2" log="$3" seconds="$4" pid
  pid="$(cat "$pidfile")"
  for ((i = 0; i < seconds; i++)); do
    if up; then
      echo "$name up on http://127.0.0.1:$PORT (pid $pid, log $log)"
      return 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
      echo "$name process $pid died; last log lines:" >&2
      tail -n 40 "$log" >&2
      rm -f "$pidfile"
      return 1
    fi
    sleep 1
  done
  echo "$name does not answer after ${seconds}s; stopping it" >&2
  "$DIR/stop.sh" >&2 || true
  return 1
}
