#!/bin/sh
# The start command: builds the app and the test helpers, then runs the app under Robolectric
# inside the phone sandbox (stubs/device/java) and does the given steps as a person would:
#   ./run.sh [--action ACTION] [--activity CLASS] [tap:TEXT | longtap:TEXT | type:TEXT | menu:TITLE | back | wait:SECONDS
#     | tap:@id/NAME | slide:@id/NAME=N | notification:TEXT | shortcut]...
# and what the phone does: boot, alarm (the app's alarms fire), broadcast:ACTION[=PACKAGE] (a system broadcast).
# After each step it prints the screen's texts, new toasts and notifications, and writes
# target/screens/NN.png.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
rm -rf target/screens
exec stubs/device/java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
	-Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED com.valdaza.run.Host "$@"
