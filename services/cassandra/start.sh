#!/usr/bin/env bash
# Starts a single-node Cassandra 5.0.9 (Maven's cassandra-all, JDK 17) with all its data under
# DATA_DIR (default /tmp/cassandra-data), waits until 127.0.0.1:9042 answers, writes DATA_DIR/pid.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${1:-${DATA_DIR:-/tmp/cassandra-data}}
mkdir -p "$data"/{data,commitlog,saved_caches,hints,cdc_raw,logs}
if [ -f "$data/pid" ] && kill -0 "$(cat "$data/pid")" 2>/dev/null; then
  echo "Cassandra already running (pid $(cat "$data/pid"))"; exit 0
fi
[ -s "$data/classpath" ] || mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/classpath"
sed "s#@DATA@#$data#g" "$here/cassandra.yaml" > "$data/cassandra.yaml"
java=${JAVA17_HOME:-/usr/lib/jvm/java-17-openjdk-$(dpkg --print-architecture)}/bin/java
nohup "$java" -Xms512m -Xmx1g \
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
  --add-opens java.base/java.io=ALL-UNNAMED \
  -Dcassandra.config="file://$data/cassandra.yaml" -Dcassandra-foreground=yes \
  -Dcassandra.logdir="$data/logs" -Dcassandra.storagedir="$data" \
  -Dlogback.configurationFile="$here/logback.xml" \
  -cp "$(cat "$data/classpath")" org.apache.cassandra.service.CassandraDaemon \
  > "$data/logs/stdout.log" 2>&1 &
echo $! > "$data/pid"
for _ in $(seq 1 120); do
  if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then echo "Cassandra is up (pid $(cat "$data/pid"))"; exit 0; fi
  kill -0 "$(cat "$data/pid")" 2>/dev/null || { tail -30 "$data/logs/stdout.log"; echo "Cassandra died"; exit 1; }
  sleep 1
done
echo "Cassandra did not open 9042 in time"; exit 1
