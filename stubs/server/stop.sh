#!/bin/sh
# Stand-in for the app's backend, for local runs and tests: stops the server start.sh started.
set -eu
RUN="$(cd "$(dirname "$0")" && pwd)/run"
PID=$(cat "$RUN/server.pid" 2>/dev/null || true)
if [ -z "$PID" ] || ! kill -0 "$PID" 2>/dev/null; then
    echo "stand-in backend not running"
    rm -f "$RUN/server.pid"
    exit 0
fi
kill "$PID"
i=0
while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
rm -f "$RUN/server.pid"
echo "stand-in backend stopped (pid $PID)"
