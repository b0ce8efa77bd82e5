#!/bin/sh
# The app's start: builds it, runs the replacement server (stubs/server) on port 8090, starts the
# app from its manifest's launcher under Robolectric against that server (AppStart), prints what
# the first screens show and writes a PNG of each into target/, then stops the server.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:$(cat target/classpath.txt)" server.StubServer 8090 &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Delvetro.api.url=http://127.0.0.1:8090
