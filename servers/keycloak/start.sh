#!/usr/bin/env bash
# Starts the real Keycloak (org.keycloak:keycloak-quarkus-dist from Maven Central) on 127.0.0.1 for tests and local runs:
# fetches the zip with Maven, unpacks it under target/, imports bpc-realm.json and runs `kc.sh start-dev` in the background,
# then waits until the realm's discovery document answers. Nothing to do when it already answers.
# Env: KEYCLOAK_PORT (8180), KEYCLOAK_VERSION (26.4.7), KEYCLOAK_START_TIMEOUT (600 s). Log: target/keycloak.log, pid: target/keycloak.pid.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
PORT="${KEYCLOAK_PORT:-8180}"
VERSION="${KEYCLOAK_VERSION:-26.4.7}"
TIMEOUT="${KEYCLOAK_START_TIMEOUT:-600}"
HOME_DIR="$TARGET/keycloak-$VERSION"

up() {
  curl -sf -m 3 "http://127.0.0.1:$PORT/realms/bpc/.well-known/openid-configuration" >/dev/null 2>&1
}
if up; then
  echo "Keycloak already answers on 127.0.0.1:$PORT"
  exit 0
fi

if [ ! -x "$HOME_DIR/bin/kc.sh" ]; then
  ZIP="$HOME/.m2/repository/org/keycloak/keycloak-quarkus-dist/$VERSION/keycloak-quarkus-dist-$VERSION.zip"
  [ -f "$ZIP" ] || mvn -q -B dependency:get -Dartifact="org.keycloak:keycloak-quarkus-dist:$VERSION:zip"
  mkdir -p "$TARGET"
  (cd "$TARGET" && unzip -q -o "$ZIP")
fi
# Keycloak runs on Java 17 or 21: take the first of those found, else the JDK at hand.
for jdk in "${JAVA_HOME:-}" /usr/lib/jvm/*21* /usr/lib/jvm/*17*; do
  [ -n "$jdk" ] && [ -x "$jdk/bin/java" ] || continue
  v="$("$jdk/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java\.specification\.version = //p' | head -1)"
  if [ "$v" = 17 ] || [ "$v" = 21 ]; then export JAVA_HOME="$jdk"; break; fi
done

if [ -f "$TARGET/keycloak.pid" ] && kill -0 "$(cat "$TARGET/keycloak.pid")" 2>/dev/null; then
  echo "Keycloak process $(cat "$TARGET/keycloak.pid") is running but not ready; waiting for it"
else
  mkdir -p "$HOME_DIR/data/import"
  cp "$DIR/bpc-realm.json" "$HOME_DIR/data/import/"
  KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin JAVA_OPTS_KC_HEAP="-Xms256m -Xmx768m" \
    setsid nohup "$HOME_DIR/bin/kc.sh" start-dev --http-host=127.0.0.1 --http-port="$PORT" --import-realm \
      --features=token-exchange,admin-fine-grained-authz:v1 --health-enabled=true --legacy-observability-interface=true \
      > "$TARGET/keycloak.log" 2>&1 < /dev/null &
  echo $! > "$TARGET/keycloak.pid"
fi
. "$DIR/../await-start.sh"
await_start Keycloak "$TARGET/keycloak.pid" "$TARGET/keycloak.log" "$TIMEOUT"
