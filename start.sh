#!/bin/sh
# Starts the app: the stand-in backend, then the launcher screen under Robolectric with the real
# Application (src/test/java/ir/callarex/app/AppLauncher.kt), which prints the screen it reaches.
set -eu
cd "$(dirname "$0")"
stubs/server/start.sh
export MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g}"
mvn -B -q -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
