#!/bin/sh
# FOR THE STAND-IN ONLY: starts the AIP stand-in server (stubs/src/main/kotlin/stubs/aip, invented data, not for
# navigation) on loopback and the program against it, with a separate home directory, so the real AIP site and
# download host are never asked. Usage: stubs/run-with-standin.sh [port] [home dir]
set -e
cd "$(dirname "$0")/.."
PORT=${1:-8099}
APP_HOME=${2:-${TMPDIR:-/tmp}/aipde-standin-home}
mkdir -p "$APP_HOME"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" stubs.aip.AipStandInServerKt --port "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 2
java -Duser.home="$APP_HOME" -Daipde.siteBaseUrl="http://127.0.0.1:$PORT" \
     -Daipde.downloadBaseUrl="http://127.0.0.1:$PORT/OpenData/AIPBrowserDE" -cp "$CP" MainKt --logToFile false
