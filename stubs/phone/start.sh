#!/usr/bin/env bash
# Starts the app on the phone stand-in against the measurement server stand-in: builds, starts the
# server on 127.0.0.1:8080 (data in target/measurement-server), waits for it, runs the phone with the
# commands of the given file (or of standard input), and stops the server at the end.
# The app's log goes to target/phone-logcat.txt. Usage: bash stubs/phone/start.sh [script.txt]
set -euo pipefail
if [ $# -gt 0 ]; then exec < "$1"; fi
cd "$(dirname "$0")/../.."
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/phone.classpath
cp="target/test-classes:target/classes:$(cat target/phone.classpath)"
if (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null; then echo "127.0.0.1:8080 is in use" >&2; exit 1; fi
java -cp "$cp" server.MeasurementServer 8080 target/measurement-server > target/measurement-server.log 2>&1 &
server=$!
trap 'kill $server; wait $server || true' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null; do
    kill -0 $server 2>/dev/null || { cat target/measurement-server.log >&2; exit 1; }
    sleep 0.5
done
java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=target/phone-logcat.txt -cp "$cp" phone.Phone
