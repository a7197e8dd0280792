#!/usr/bin/env bash
# Starts Azurite (from the npm registry, installed here by npm) in the background as the local Azure Blob Storage
# server of the tests and local runs, with its well-known development account devstoreaccount1; waits until it answers.
# Env: AZURITE_BLOB_PORT (10000). Log: target/azurite.log, pid: target/azurite.pid, blobs: target/data.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
PORT="${AZURITE_BLOB_PORT:-10000}"

up() {
  curl -s -m 2 -o /dev/null "http://127.0.0.1:$PORT/devstoreaccount1?comp=list" 2>/dev/null
}

if up; then
  echo "Azurite already answers on 127.0.0.1:$PORT"
  exit 0
fi
if [ ! -x "$DIR/node_modules/.bin/azurite-blob" ] || [ "$DIR/package.json" -nt "$DIR/node_modules" ]; then
  echo "Installing Azurite ..."
  (cd "$DIR" && npm install --no-audit --no-fund --silent)
  touch "$DIR/node_modules"
fi
mkdir -p "$TARGET/data"
nohup "$DIR/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort "$PORT" --location "$TARGET/data" \
  --skipApiVersionCheck --loose > "$TARGET/azurite.log" 2>&1 < /dev/null &
echo $! > "$TARGET/azurite.pid"
. "$DIR/../await-start.sh"
await_start Azurite "$TARGET/azurite.pid" "$TARGET/azurite.log" 60
