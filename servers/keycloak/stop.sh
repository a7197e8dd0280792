#!/usr/bin/env bash
# Stops the Keycloak that start.sh started (its pid in target/keycloak.pid; kc.sh execs the server's JVM).
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
exec "$DIR/../stop-process.sh" Keycloak "$DIR/target/keycloak.pid"
