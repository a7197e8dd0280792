#!/usr/bin/env bash
# Stops the Azurite server started by start.sh (its pid in target/azurite.pid).
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
exec "$DIR/../stop-process.sh" Azurite "$DIR/target/azurite.pid"
