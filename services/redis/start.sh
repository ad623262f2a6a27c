#!/usr/bin/env bash
# Starts a Redis cluster of three masters on 127.0.0.1:7000-7002 (no password), data under
# DATA_DIR (default /tmp/redis-cluster), and waits for cluster_state:ok.
set -euo pipefail
data=${1:-${DATA_DIR:-/tmp/redis-cluster}}
ports="7000 7001 7002"
for p in $ports; do
  mkdir -p "$data/$p"
  redis-cli -p "$p" ping >/dev/null 2>&1 && continue
  redis-server --port "$p" --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file "$data/$p/nodes.conf" \
    --dir "$data/$p" --daemonize yes --pidfile "$data/$p/redis.pid" --logfile "$data/$p/redis.log" --save "" --appendonly no
done
for p in $ports; do
  for _ in $(seq 1 50); do redis-cli -p "$p" ping >/dev/null 2>&1 && break; sleep 0.2; done
done
if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
  redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
fi
for _ in $(seq 1 100); do
  redis-cli -p 7000 cluster info | grep -q cluster_state:ok && { echo "Redis cluster is up"; exit 0; }
  sleep 0.2
done
echo "Redis cluster did not reach cluster_state:ok"; exit 1
