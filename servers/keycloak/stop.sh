#!/usr/bin/env bash
# Stops the Keycloak that start.sh started (its pid in target/keycloak.pid).
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PID_FILE="$DIR/target/keycloak.pid"
[ -f "$PID_FILE" ] || { echo "Keycloak not started by start.sh"; exit 0; }
PID="$(cat "$PID_FILE")"
kill -- "-$PID" 2>/dev/null || kill "$PID" 2>/dev/null || true
for _ in $(seq 1 30); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
rm -f "$PID_FILE"
echo "Keycloak stopped"
