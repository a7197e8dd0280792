#!/usr/bin/env bash
# Starts s3mock (com.adobe.testing:s3mock from Maven Central, run as a plain Java process from its jar and
# dependencies) in the background as the local S3 server of the tests and local runs; waits until it answers.
# Env: S3MOCK_HTTP_PORT (9090), S3MOCK_HTTPS_PORT (9191), S3MOCK_START_TIMEOUT (120 s).
# Log: target/s3mock.log, pid: target/s3mock.pid, objects: target/data.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
PORT="${S3MOCK_HTTP_PORT:-9090}"
HTTPS_PORT="${S3MOCK_HTTPS_PORT:-9191}"
TIMEOUT="${S3MOCK_START_TIMEOUT:-120}"

up() {
  curl -s -m 2 -o /dev/null -w '%{http_code}' "http://127.0.0.1:$PORT/" 2>/dev/null | grep -q '^[2-4]'
}

if up; then
  echo "s3mock already answers on 127.0.0.1:$PORT"
  exit 0
fi
if [ -z "${JAVA_HOME:-}" ] || [ ! -x "$JAVA_HOME/bin/java" ]; then
  JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-amd64 /usr/lib/jvm/temurin-25-jdk-arm64 2>/dev/null | head -1 || true)"
  [ -n "$JAVA_HOME" ] || { echo "no JDK found (set JAVA_HOME)" >&2; exit 1; }
fi

if [ ! -d "$TARGET/lib" ] || [ "$DIR/pom.xml" -nt "$TARGET/lib" ]; then
  echo "Fetching s3mock ..."
  mvn -q -B -f "$DIR/pom.xml" package
  touch "$TARGET/lib"
fi

if [ -f "$TARGET/s3mock.pid" ] && kill -0 "$(cat "$TARGET/s3mock.pid")" 2>/dev/null; then
  echo "s3mock process $(cat "$TARGET/s3mock.pid") is running but does not answer yet; waiting for it"
else
  mkdir -p "$TARGET/data"
  nohup "$JAVA_HOME/bin/java" -Xmx512m -cp "$TARGET/lib/*" com.adobe.testing.s3mock.S3MockApplication \
    --http.port="$PORT" --server.port="$HTTPS_PORT" --server.address=127.0.0.1 \
    --com.adobe.testing.s3mock.store.root="$TARGET/data" --com.adobe.testing.s3mock.store.retain-files-on-exit=false \
    > "$TARGET/s3mock.log" 2>&1 < /dev/null &
  echo $! > "$TARGET/s3mock.pid"
fi
. "$DIR/../await-start.sh"
await_start s3mock "$TARGET/s3mock.pid" "$TARGET/s3mock.log" "$TIMEOUT"
