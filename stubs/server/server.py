#!/usr/bin/env python3
"""Stand-in for the app's backend (which does not exist), for local runs and tests.

One process answers every https://*.example/... URL the app names, routed by path alone (the
Host header is on the request for handlers that need it). Standard library only. State lives
in SQLite (run/state.db) and is read per request, so tests may open the file directly.

Nothing is sent anywhere: SMS and e-mail codes are written to the `outbox` table and appended
to run/outbox.jsonl, one JSON object per line:
    {"channel": "sms"|"email", "to": "...", "code": "123456", "purpose": "...", "at": epoch}

Reply rules every handler follows, because the app's two clients differ:
  - KetabestanFormClient turns any non-2xx into a bare IOException and never shows the JSON
    message, so a logical failure is 200 with {"success": false, "message": "<Persian>"}.
  - An unknown, revoked or foreign session_token is 401 with a JSON message (Retrofit callers
    branch on 401/403 and show `message`). Unknown path is 404 JSON; a crash is 500 JSON.

Extending: add handlers/<area>.py using @route, add one import line in handlers/__init__.py,
and keep the area's tables in a module-level SCHEMA string there (documented like the one below).

Usage: server.py [--run-dir DIR] [--host 127.0.0.1] [--port 443]  (start.sh does this)
"""

# Schema (SQLite, times are epoch seconds, booleans are 0/1):
SCHEMA = """
-- One row per user. phone is 09xxxxxxxxx; e-mail is lower case.
-- profile_type: reader | author | publisher | collaborator | admin (free text, shown by the app).
-- The access flags and admin_sections (comma list of finance,users,content,access,audit,exports)
-- are what profile_access.php reports; tests set them with UPDATE.
CREATE TABLE IF NOT EXISTS accounts (
    id               INTEGER PRIMARY KEY,
    phone            TEXT NOT NULL UNIQUE,
    name             TEXT NOT NULL DEFAULT '',
    email            TEXT NOT NULL DEFAULT '',
    email_verified   INTEGER NOT NULL DEFAULT 0,
    profile_type     TEXT NOT NULL DEFAULT 'reader',
    can_view_partner INTEGER NOT NULL DEFAULT 0,
    can_view_sales   INTEGER NOT NULL DEFAULT 0,
    can_edit_works   INTEGER NOT NULL DEFAULT 0,
    admin_sections   TEXT NOT NULL DEFAULT '',
    created_at       INTEGER NOT NULL
);

-- Sign-in sessions. token is 64 random hex chars; revoked_at is set on logout (device_unbind),
-- emergency recovery and phone change.
CREATE TABLE IF NOT EXISTS sessions (
    token      TEXT PRIMARY KEY,
    account_id INTEGER NOT NULL REFERENCES accounts(id),
    device_id  TEXT NOT NULL DEFAULT '',
    created_at INTEGER NOT NULL,
    revoked_at INTEGER
);

-- The one phone (device) bound to an account; a device serves one account at a time.
CREATE TABLE IF NOT EXISTS device_bindings (
    account_id   INTEGER PRIMARY KEY REFERENCES accounts(id),
    device_id    TEXT NOT NULL UNIQUE,
    device_name  TEXT NOT NULL DEFAULT '',
    os_version   TEXT NOT NULL DEFAULT '',
    app_version  TEXT NOT NULL DEFAULT '',
    bound_at     INTEGER NOT NULL,
    last_seen_at INTEGER NOT NULL
);

-- Pending one-time codes. channel sms|email; recipient is the phone or e-mail it went to;
-- phone is the account phone an e-mail code belongs to. purpose: otp (every SMS code, shared by
-- verify_otp, recovery_confirm and change_phone), registration, email_change, recovery.
-- A new code replaces the pending one for the same key; used_at is set when it is accepted.
CREATE TABLE IF NOT EXISTS codes (
    id         INTEGER PRIMARY KEY,
    channel    TEXT NOT NULL,
    recipient  TEXT NOT NULL,
    phone      TEXT NOT NULL DEFAULT '',
    purpose    TEXT NOT NULL,
    code       TEXT NOT NULL,
    attempts   INTEGER NOT NULL DEFAULT 0,
    expires_at INTEGER NOT NULL,
    used_at    INTEGER,
    created_at INTEGER NOT NULL
);

-- Everything "sent" (mirrors run/outbox.jsonl, where recipient is written as "to").
CREATE TABLE IF NOT EXISTS outbox (
    id        INTEGER PRIMARY KEY,
    channel   TEXT NOT NULL,
    recipient TEXT NOT NULL,
    code      TEXT NOT NULL,
    purpose   TEXT NOT NULL,
    at        INTEGER NOT NULL
);
"""

import argparse
import json
import os
import secrets
import sqlite3
import ssl
import sys
import threading
import time
import traceback
from contextlib import contextmanager
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN_DIR = os.path.join(HERE, "run")
ROUTES = {}
_outbox_lock = threading.Lock()

SESSION_INVALID = "نشست شما معتبر نیست؛ دوباره وارد حساب شوید."


class ApiError(Exception):
    """Raised by a handler to answer with a non-200 JSON error."""

    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.message, self.extra = status, message, extra


class Reply:
    """A non-JSON answer (feeds, files) or a JSON one with a chosen status."""

    def __init__(self, body, status=200, content_type="application/json; charset=utf-8", headers=None):
        if not isinstance(body, (bytes, bytearray)):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.body, self.status, self.content_type, self.headers = body, status, content_type, headers or {}


def route(*paths):
    """Registers a handler(req) for exact paths (e.g. "/api/send_otp.php") on every host; a path
    ending in "/" (e.g. "/gifts/") takes everything one level under it."""

    def register(fn):
        for p in paths:
            # Routing is by path alone, so two areas must never claim the same one.
            assert p not in ROUTES, "two handlers for " + p
            ROUTES[p] = fn
        return fn

    return register


def now():
    return int(time.time())


def path(name):
    return os.path.join(RUN_DIR, name)


# --- database -------------------------------------------------------------------------------

def _connect():
    con = sqlite3.connect(path("state.db"), timeout=15, isolation_level=None)
    con.row_factory = sqlite3.Row
    con.execute("PRAGMA foreign_keys = ON")
    return con


@contextmanager
def db(write=True):
    """One connection per use. Writers take the lock up front so code checks cannot race; an
    ApiError still commits (a counted wrong attempt must stick), any other exception rolls back."""
    con = _connect()
    try:
        con.execute("BEGIN IMMEDIATE" if write else "BEGIN")
        try:
            yield con
        except ApiError:
            con.execute("COMMIT")
            raise
        except BaseException:
            con.execute("ROLLBACK")
            raise
        con.execute("COMMIT")
    finally:
        con.close()


def create_schema(*schemas):
    con = _connect()
    try:
        con.execute("PRAGMA journal_mode = WAL")  # tests read the file while the server writes
        for schema in (SCHEMA,) + schemas:
            con.executescript(schema)
    finally:
        con.close()


# --- services shared by the areas -----------------------------------------------------------

def outbox(con, channel, to, code, purpose):
    """Records a message that a real backend would send by SMS or e-mail."""
    at = now()
    con.execute("INSERT INTO outbox (channel, recipient, code, purpose, at) VALUES (?, ?, ?, ?, ?)",
                (channel, to, code, purpose, at))
    line = json.dumps({"channel": channel, "to": to, "code": code, "purpose": purpose, "at": at},
                      ensure_ascii=False)
    with _outbox_lock, open(path("outbox.jsonl"), "a", encoding="utf-8") as f:
        f.write(line + "\n")


def new_token():
    return secrets.token_hex(32)


def require_session(con, req, phone_field="phone"):
    """The signed-in account for the request's session_token, which must belong to its phone
    (sent as `phone_field`: checkout says "mobile", the printed-copy order "account_phone")."""
    token = req.get("session_token")
    row = con.execute(
        "SELECT a.* FROM sessions s JOIN accounts a ON a.id = s.account_id"
        " WHERE s.token = ? AND s.revoked_at IS NULL", (token,)).fetchone() if token else None
    if row is None or row["phone"] != req.get(phone_field):
        raise ApiError(401, SESSION_INVALID)
    return row


# --- HTTP -----------------------------------------------------------------------------------

class Request:
    def __init__(self, method, host, target, headers, body):
        parts = urlsplit(target)
        self.method, self.host, self.path, self.headers, self.body = method, host, parts.path, headers, body
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.form, self.json = {}, None
        ctype = (headers.get("Content-Type") or "").split(";")[0].strip().lower()
        if ctype == "application/x-www-form-urlencoded":
            pairs = parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True)
            self.form = {k: v[0] for k, v in pairs.items()}
        elif ctype == "application/json" and body:
            try:
                self.json = json.loads(body.decode("utf-8"))
            except ValueError:
                raise ApiError(400, "درخواست نامعتبر است.")

    def get(self, name, default=""):
        """A field from the form body, a JSON object body or the query string, as trimmed text
        (JSON numbers and booleans as their JSON text; objects and arrays as they are)."""
        for source in (self.form, self.json if isinstance(self.json, dict) else {}, self.query):
            value = source.get(name)
            if isinstance(value, str):
                return value.strip()
            if value is not None:
                return value if isinstance(value, (dict, list)) else json.dumps(value)
        return default


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keep-alive for OkHttp's pool; every reply has a length
    server_version = "StandInBackend/1"

    def _read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def _handle(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        try:
            req = Request(self.command, host, self.path, self.headers, self._read_body())
            fn = ROUTES.get(req.path) or ROUTES.get(req.path[:req.path.rfind("/") + 1])
            if fn is None:
                raise ApiError(404, "این نشانی در سرور وجود ندارد.")
            result = fn(req)
            reply = result if isinstance(result, Reply) else Reply(result)
        except ApiError as e:
            reply = Reply(dict(success=False, message=e.message, **e.extra), status=e.status)
        except Exception:
            traceback.print_exc()
            reply = Reply({"success": False, "message": "خطای داخلی سرور."}, status=500)
        self.send_response(reply.status)
        self.send_header("Content-Type", reply.content_type)
        self.send_header("Content-Length", str(len(reply.body)))
        self.send_header("Cache-Control", "no-store")
        for key, value in reply.headers.items():
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(reply.body)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = _handle

    def log_message(self, fmt, *args):
        # Paths only: bodies carry session tokens and codes.
        headers = getattr(self, "headers", None)
        host = headers.get("Host", "-") if headers else "-"
        sys.stderr.write("%s %s %s\n" % (time.strftime("%H:%M:%S"), host, fmt % args))


def main():
    global RUN_DIR
    parser = argparse.ArgumentParser(description="Stand-in backend for local runs and tests")
    parser.add_argument("--run-dir", default=RUN_DIR)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    RUN_DIR = os.path.abspath(args.run_dir)
    os.makedirs(RUN_DIR, exist_ok=True)
    import handlers  # registers the routes
    # An area keeps its own tables in a module-level SCHEMA beside its handlers.
    create_schema(*[m.SCHEMA for m in vars(handlers).values() if hasattr(m, "SCHEMA")])

    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(path("cert.pem"), path("key.pem"))
    ctx.set_alpn_protocols(["http/1.1"])  # OkHttp would otherwise try h2
    httpd = ThreadingHTTPServer((args.host, args.port), Handler)
    httpd.daemon_threads = True
    # Handshakes run in each request's thread, so one slow client cannot stall accept().
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("stand-in backend on https://%s:%d, %d routes, state in %s\n"
                     % (args.host, args.port, len(ROUTES), RUN_DIR))
    sys.stderr.flush()
    httpd.serve_forever()


if __name__ == "__main__":
    # Handlers do `from server import ...`; without this alias they would load a second copy of
    # this file with its own ROUTES.
    sys.modules["server"] = sys.modules[__name__]
    main()
