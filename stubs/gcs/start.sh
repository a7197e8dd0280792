#!/usr/bin/env bash
# Stand-in for tests and local runs: starts the Google Cloud Storage stand-in (gcs_stub.py, see its top) in the
# background on 127.0.0.1 and waits until it answers. Env: GCS_STUB_PORT (4443).
# Log: target/gcs.log, pid: target/gcs.pid.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
PORT="${GCS_STUB_PORT:-4443}"

up() {
  curl -s -m 2 -o /dev/null "http://127.0.0.1:$PORT/storage/v1/b" 2>/dev/null
}

if up; then
  echo "GCS stand-in already answers on 127.0.0.1:$PORT"
  exit 0
fi
mkdir -p "$TARGET"
nohup python3 "$DIR/gcs_stub.py" "$PORT" > "$TARGET/gcs.log" 2>&1 < /dev/null &
echo $! > "$TARGET/gcs.pid"
. "$DIR/../../servers/await-start.sh"
await_start "GCS stand-in" "$TARGET/gcs.pid" "$TARGET/gcs.log" 30
