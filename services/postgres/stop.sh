#!/usr/bin/env bash
# Stops the PostgreSQL that start.sh started from the same DATA_DIR, and removes its data.
data=${1:-${DATA_DIR:-/tmp/cyrenia-postgres}}
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ -d "$data/db" ] && as_pg "$bin/pg_ctl" -D "$data/db" -m fast stop >/dev/null 2>&1
rm -rf "$data"
echo "PostgreSQL stopped"
