#!/usr/bin/env bash
# Stand-in launcher for tests and local runs: stops the OpenSearch 3.3.2 node started by start.sh
# (SIGTERM to the pid in target/opensearch.pid, SIGKILL after 30 s).
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
exec "$DIR/../../servers/stop-process.sh" OpenSearch "$DIR/target/opensearch.pid"
