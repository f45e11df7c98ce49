#!/bin/sh
# Stand-in for the app's backend, for local runs and tests: starts server.py on 127.0.0.1:443.
# Makes once in run/: a self-signed certificate for every host the app names, a PKCS12 trust
# store holding it (password changeit) and a hosts file for the JVM (-Djdk.net.hosts.file), so
# the app reaches this server through settings alone. Idempotent; stop.sh stops it.
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
RUN="$HERE/run"
# Another loopback address (STUB_IP=127.0.0.2) lets a second work tree run its own server.
IP=${STUB_IP:-127.0.0.1}
# Every host the sources name (grep -rhoE '[a-z0-9.-]+\.example' src/main/java). cdn.example
# subdomains come from the server's own asset manifests: the certificate covers *.cdn.example,
# but the JVM hosts file has no wildcards, so each one used must be listed here.
HOSTS="app.example app-backend.example audio.example audiobooks.example bookcircle.example
books.example books-app.example books-portal.example bookshelf.example bookshelf-app.example
bookshop.example bookstore.example callarex.example catalog.example cdn.example
assets.cdn.example media.cdn.example xcdn.example gamehost.example library.example
library-app.example podcasts.example reader-service.example shop.example voices.example"
HOSTS=$(echo $HOSTS)
mkdir -p "$RUN"

if [ ! -s "$RUN/cert.pem" ] || [ ! -s "$RUN/truststore.p12" ] || [ "$(cat "$RUN/hosts.stamp" 2>/dev/null)" != "$IP $HOSTS" ]; then
    SAN="IP:$IP,DNS:localhost,DNS:*.cdn.example"
    for h in $HOSTS; do SAN="$SAN,DNS:$h"; done
    rm -f "$RUN/cert.pem" "$RUN/key.pem" "$RUN/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stand-in backend (local)" \
        -keyout "$RUN/key.pem" -out "$RUN/cert.pem" -addext "subjectAltName=$SAN" 2>/dev/null
    keytool -importcert -noprompt -alias stand-in-backend -file "$RUN/cert.pem" \
        -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    # localhost stays resolvable; every other name not listed fails, so nothing leaves the machine.
    { echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "$IP $h"; done; } > "$RUN/hosts"
    echo "$IP $HOSTS" > "$RUN/hosts.stamp"
fi

answers() {
    code=$(curl -s --noproxy '*' -o /dev/null -w '%{http_code}' --max-time 2 --cacert "$RUN/cert.pem" \
        --resolve app-backend.example:443:$IP https://app-backend.example/ 2>/dev/null) || true
    [ "${code:-000}" != "000" ]
}

PID=$(cat "$RUN/server.pid" 2>/dev/null || true)
if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null && answers; then
    echo "stand-in backend already running (pid $PID)"
else
    # Own session, so the server outlives the shell (and process group) that started it.
    SETSID=$(command -v setsid || true)
    $SETSID python3 "$HERE/server.py" --run-dir "$RUN" --host "$IP" </dev/null >>"$RUN/server.log" 2>&1 &
    echo $! > "$RUN/server.pid"
    i=0
    until answers; do
        i=$((i + 1))
        if [ $i -ge 50 ] || ! kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
            echo "stand-in backend did not start; see $RUN/server.log" >&2
            tail -n 20 "$RUN/server.log" >&2
            exit 1
        fi
        sleep 0.2
    done
    echo "stand-in backend started (pid $(cat "$RUN/server.pid"))"
fi
cat <<INFO
  certificate  $RUN/cert.pem
  trust store  $RUN/truststore.p12 (PKCS12, password changeit)
  hosts file   $RUN/hosts
  state        $RUN/state.db
  outbox       $RUN/outbox.jsonl
  log          $RUN/server.log
  JVM flags    -Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
INFO
