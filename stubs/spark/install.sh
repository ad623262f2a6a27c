#!/usr/bin/env bash
# Fills jars/ of this SPARK_HOME stand-in with Spark 3.5.10 (Scala 2.12) and its runtime jars.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$here/jars/guava-14.0.1.jar" ] && exit 0
mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$here/jars"
echo "SPARK_HOME stand-in ready: $here ($(ls "$here/jars" | wc -l) jars)"
