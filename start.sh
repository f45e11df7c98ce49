#!/bin/sh
# Starts the app: the stand-in backend, then the launcher screen under Robolectric with the real
# Application (src/test/java/ir/callarex/app/AppLauncher.kt), which prints the screen it reaches.
# --signed-in: first signs up a new account through the stand-in's OTP endpoints and stores it as
# the app does, so the start goes on to the main screen.
set -eu
case "${1:-}" in
    --signed-in) SIGNED_IN=true ;;
    "") SIGNED_IN=false ;;
    *) echo "usage: $0 [--signed-in]" >&2; exit 2 ;;
esac
cd "$(dirname "$0")"
stubs/server/start.sh
export MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g}"
mvn -B -q -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false -Dlaunch.signedIn=$SIGNED_IN
