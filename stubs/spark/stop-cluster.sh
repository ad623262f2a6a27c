#!/usr/bin/env bash
# Stops the master and worker that start-cluster.sh started.
here=$(cd "$(dirname "$0")" && pwd)
for name in worker master; do
  [ -f "$here/logs/$name.pid" ] && kill "$(cat "$here/logs/$name.pid")" 2>/dev/null
  rm -f "$here/logs/$name.pid"
done
echo "Spark master and worker stopped"
