#!/usr/bin/env bash
# Stops the Cassandra started by start.sh from the same DATA_DIR, by its PID.
data=${1:-${DATA_DIR:-/tmp/cassandra-data}}
[ -f "$data/pid" ] || { echo "no pid file in $data"; exit 0; }
pid=$(cat "$data/pid")
kill "$pid" 2>/dev/null
for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
kill -9 "$pid" 2>/dev/null
rm -f "$data/pid"
echo "Cassandra stopped"
