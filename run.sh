#!/bin/bash
# Starts the database stand-in with the sample tree and serves stubs/media on port 9124, then runs
# the app under Robolectric (AppHost), which prints what the screen shows. Stop it with Ctrl-C.
cd "$(dirname "$0")"
mkdir -p target
node stubs/database.js "${@:-stubs/sample.json}" > target/database.log 2>&1 &
python3 -m http.server 9124 --bind 127.0.0.1 -d stubs/media > target/media.log 2>&1 &
trap 'kill $(jobs -p)' EXIT
mvn -B -q test -Dtest=AppHost -Dhost.args="-Drobolectric.logging=stdout"
