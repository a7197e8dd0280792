#!/usr/bin/env bash
# Stops the s3mock server started by start.sh (its pid in target/s3mock.pid).
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
exec "$DIR/../stop-process.sh" s3mock "$DIR/target/s3mock.pid"
