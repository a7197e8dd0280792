#!/usr/bin/env bash
# Stand-in launcher for tests and local runs: starts a real OpenSearch 3.3.2 node from Maven Central artifacts
# (embedded in one JVM, see OpenSearchLauncher) in the background and waits until its cluster health is yellow/green.
# Env: OPENSEARCH_HTTP_PORT (9200), OPENSEARCH_TRANSPORT_PORT (9300), OPENSEARCH_START_TIMEOUT (180 s),
#      OPENSEARCH_JAVA_OPTS (extra JVM options). Log: target/opensearch.log, pid: target/opensearch.pid.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
PORT="${OPENSEARCH_HTTP_PORT:-9200}"
TRANSPORT_PORT="${OPENSEARCH_TRANSPORT_PORT:-9300}"
TIMEOUT="${OPENSEARCH_START_TIMEOUT:-180}"

up() {
  curl -s -m 2 "http://127.0.0.1:$PORT/_cluster/health" 2>/dev/null | grep -Eq '"status" *: *"(green|yellow)"'
}

if up; then
  echo "OpenSearch already answers on 127.0.0.1:$PORT"
  exit 0
fi

java_major() {  # prints the feature version of $1/bin/java, or 0
  local v
  v="$("$1/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java\.specification\.version = //p' | head -1)"
  v="${v#1.}"; v="${v%%.*}"; echo "${v:-0}"
}
if [ -z "${JAVA_HOME:-}" ] || [ ! -x "$JAVA_HOME/bin/javac" ] || [ "$(java_major "$JAVA_HOME")" -lt 21 ]; then
  JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-amd64 /usr/lib/jvm/temurin-25-jdk-arm64 2>/dev/null | head -1 || true)"
  [ -n "$JAVA_HOME" ] || { echo "no JDK >= 21 found (set JAVA_HOME)" >&2; exit 1; }
fi
export JAVA_HOME

# Build when never built or when the pom or a source is newer than the last build.
if [ ! -f "$TARGET/classpath.txt" ] || [ -n "$(find "$DIR/pom.xml" "$DIR/src" -newer "$TARGET/classpath.txt" -type f 2>/dev/null | head -1)" ]; then
  echo "Building OpenSearch launcher ..."
  mvn -q -B -f "$DIR/pom.xml" package
  touch "$TARGET/classpath.txt"
fi

if [ -f "$TARGET/opensearch.pid" ] && kill -0 "$(cat "$TARGET/opensearch.pid")" 2>/dev/null; then
  echo "OpenSearch process $(cat "$TARGET/opensearch.pid") is running but not healthy; waiting for it"
else
  # shellcheck disable=SC2086
  nohup "$JAVA_HOME/bin/java" -Xmx1g --enable-native-access=ALL-UNNAMED ${OPENSEARCH_JAVA_OPTS:-} \
    -Dopensearch.base.dir="$TARGET" -Dopensearch.transport.port="$TRANSPORT_PORT" \
    -cp "$TARGET/classes:$(cat "$TARGET/classpath.txt")" \
    de.solnotor.bpc.stubs.opensearch.OpenSearchLauncher "$PORT" > "$TARGET/opensearch.log" 2>&1 < /dev/null &
  echo $! > "$TARGET/opensearch.pid"
fi
. "$DIR/../../servers/await-start.sh"
await_start OpenSearch "$TARGET/opensearch.pid" "$TARGET/opensearch.log" "$TIMEOUT"
