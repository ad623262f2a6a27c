#!/usr/bin/env bash
# Starts PostgreSQL on 127.0.0.1:5433 as the postgres user, data under DATA_DIR (default
# /tmp/cyrenia-postgres), with role and database cyrenia (password cyrenia).
set -euo pipefail
data=${1:-${DATA_DIR:-/tmp/cyrenia-postgres}}
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
mkdir -p "$data"; [ "$(id -u)" = 0 ] && chown postgres "$data"
if [ ! -f "$data/db/PG_VERSION" ]; then
  as_pg "$bin/initdb" -D "$data/db" -A trust -U postgres >/dev/null
fi
if ! as_pg "$bin/pg_ctl" -D "$data/db" status >/dev/null 2>&1; then
  as_pg "$bin/pg_ctl" -D "$data/db" -w -l "$data/postgres.log" \
    -o "-p 5433 -k $data -c listen_addresses=127.0.0.1" start >/dev/null
fi
psql() { as_pg "$bin/psql" -h "$data" -p 5433 -U postgres -tAq "$@"; }
psql -c "SELECT 1 FROM pg_roles WHERE rolname='cyrenia'" | grep -q 1 ||
  psql -c "CREATE ROLE cyrenia LOGIN PASSWORD 'cyrenia'"
psql -c "SELECT 1 FROM pg_database WHERE datname='cyrenia'" | grep -q 1 ||
  psql -c "CREATE DATABASE cyrenia OWNER cyrenia"
echo "PostgreSQL is up on 127.0.0.1:5433"
