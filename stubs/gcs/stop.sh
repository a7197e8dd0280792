#!/usr/bin/env bash
# Stand-in for tests and local runs: stops the Google Cloud Storage stand-in started by start.sh.
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
exec "$DIR/../../servers/stop-process.sh" "GCS stand-in" "$DIR/target/gcs.pid"
