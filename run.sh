#!/bin/bash
# Starts the database stand-in with the sample tree, then the app under Robolectric (AppHost),
# which prints what the screen shows. Stop it with Ctrl-C.
cd "$(dirname "$0")"
mkdir -p target
node stubs/database.js "${@:-stubs/sample.json}" > target/database.log 2>&1 &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=AppHost -Dhost.args="-Drobolectric.logging=stdout"
