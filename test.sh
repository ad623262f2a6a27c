#!/usr/bin/env bash
# The one test command: installs what is missing, starts the services the tests need, builds and
# tests every module, then stops what it started. Service data lives under $WORK (default
# /tmp/cyrenia-test).
set -uo pipefail
cd "$(dirname "$0")"
root=$(pwd)
export WORK=${WORK:-/tmp/cyrenia-test}
mkdir -p "$WORK"

need=()
command -v redis-server >/dev/null || need+=(redis-server redis-tools)
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null || exit 1
fi

stop_all() {
  services/cassandra/stop.sh "$WORK/cassandra"
  services/redis/stop.sh "$WORK/redis"
  services/postgres/stop.sh "$WORK/postgres"
}
trap stop_all EXIT

services/cassandra/start.sh "$WORK/cassandra" || exit 1
services/redis/start.sh "$WORK/redis" || exit 1
services/postgres/start.sh "$WORK/postgres" || exit 1

mvn -B install
