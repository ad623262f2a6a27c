#!/usr/bin/env bash
# Starts a local Spark standalone master (spark://127.0.0.1:7077) and one worker from this
# SPARK_HOME stand-in; logs and pids go to logs/. Waits until the worker has registered.
set -euo pipefail
export SPARK_HOME=$(cd "$(dirname "$0")" && pwd)
"$SPARK_HOME/install.sh"
mkdir -p "$SPARK_HOME/logs" "$SPARK_HOME/work"
start() {
  local name=$1; shift
  if [ -f "$SPARK_HOME/logs/$name.pid" ] && kill -0 "$(cat "$SPARK_HOME/logs/$name.pid")" 2>/dev/null; then return; fi
  nohup "$SPARK_HOME/bin/spark-class" "$@" > "$SPARK_HOME/logs/$name.log" 2>&1 &
  echo $! > "$SPARK_HOME/logs/$name.pid"
}
start master org.apache.spark.deploy.master.Master --host 127.0.0.1 --port 7077 --webui-port 8080
for _ in $(seq 1 60); do (exec 3<>/dev/tcp/127.0.0.1/7077) 2>/dev/null && break; sleep 1; done
start worker org.apache.spark.deploy.worker.Worker spark://127.0.0.1:7077 --host 127.0.0.1 --cores 2 --memory 2g \
  --work-dir "$SPARK_HOME/work"
for _ in $(seq 1 60); do
  grep -q "Successfully registered with master" "$SPARK_HOME/logs/worker.log" 2>/dev/null && { echo "Spark master and worker are up"; exit 0; }
  sleep 1
done
echo "Spark worker did not register"; tail -20 "$SPARK_HOME/logs/worker.log"; exit 1
