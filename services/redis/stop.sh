#!/usr/bin/env bash
# Stops the Redis cluster that start.sh started from the same DATA_DIR, and removes its data.
data=${1:-${DATA_DIR:-/tmp/redis-cluster}}
for p in 7000 7001 7002; do
  [ -f "$data/$p/redis.pid" ] && kill "$(cat "$data/$p/redis.pid")" 2>/dev/null
done
sleep 1
rm -rf "$data"
echo "Redis cluster stopped"
