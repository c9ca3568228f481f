#!/usr/bin/env bash
# Starts the app as the README says: builds, starts the stand-in server, then the launcher (StartApp)
# creates StartupActivity under Robolectric, prints its texts and saves target/startup.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
s=target/stub-server
java -cp $s/classes:$s/json.jar StandInServer stubs/server/data.json $s/keystore.p12 stubpass > target/stub-server.log &
server=$!
trap 'kill $server' EXIT
until grep -q READY target/stub-server.log; do sleep 0.2; done
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
