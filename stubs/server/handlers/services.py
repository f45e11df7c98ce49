"""Stand-in for the app's backend, for local runs and tests: the services tab.

Callers: services/SupportFragment (form POST library-app.example/api/support_request.php),
EventsFragment (GET library-app.example/api/events.php), CollaborationFragment (form POST
app.example/api/partnership_application.php). None of them sends a session. The newsletter goes
through app_messaging.php, which is the messaging area's.
"""

import re

from server import db, now, route

SCHEMA = """
-- Support tickets and partnership applications as submitted (nothing is sent anywhere).
CREATE TABLE IF NOT EXISTS support_requests (
    id         INTEGER PRIMARY KEY,
    full_name  TEXT NOT NULL,
    phone      TEXT NOT NULL,
    subject    TEXT NOT NULL,
    message    TEXT NOT NULL,
    category   TEXT NOT NULL,
    created_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS partnership_applications (
    id                INTEGER PRIMARY KEY,
    applicant_type    TEXT NOT NULL,      -- author | publisher | collaborator
    full_name         TEXT NOT NULL,
    phone             TEXT NOT NULL,
    email             TEXT NOT NULL,
    organization_name TEXT NOT NULL,
    portfolio_url     TEXT NOT NULL,
    message           TEXT NOT NULL,
    created_at        INTEGER NOT NULL
);
-- Events listed by events.php while active = 1, in sort order.
CREATE TABLE IF NOT EXISTS service_events (
    id           INTEGER PRIMARY KEY,
    status_label TEXT NOT NULL,
    title        TEXT NOT NULL,
    date_label   TEXT NOT NULL,
    summary      TEXT NOT NULL,
    action_url   TEXT NOT NULL,
    active       INTEGER NOT NULL DEFAULT 1,
    sort         INTEGER NOT NULL DEFAULT 0
);
INSERT OR IGNORE INTO service_events VALUES
 (1, 'رویداد فعال', 'هفتهٔ کتاب‌خوانی', 'تا پایان ماه', 'هر روز یک کتاب کوتاه با جایزهٔ باشگاه.', 'https://library.example/events/reading-week', 1, 1),
 (2, 'به‌زودی', 'دیدار با نویسندگان', 'پنجشنبه', 'گفت‌وگوی زنده با نویسندگان کانال‌ها.', 'https://library.example/events/authors', 1, 2);
"""

PHONE = re.compile(r"^09\d{9}$")
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


def fail(message):
    return {"success": False, "message": message}


def checked(req, *names):
    """The named fields, or the Persian reason the first rule breaks (the app's own rules)."""
    values = {n: req.get(n) for n in names}
    if not values["full_name"]:
        return None, "نام را وارد کنید."
    if not PHONE.match(values["phone"]):
        return None, "شماره موبایل معتبر نیست."
    if len(values["message"]) < 10:
        return None, "متن پیام باید دست‌کم ۱۰ نویسه باشد."
    return values, None


def insert(table, values):
    with db() as con:
        cur = con.execute("INSERT INTO %s (%s, created_at) VALUES (%s)" % (
            table, ", ".join(values), ", ".join("?" * (len(values) + 1))), list(values.values()) + [now()])
        return cur.lastrowid


@route("/api/support_request.php")
def support_request(req):
    values, reason = checked(req, "full_name", "phone", "subject", "message", "category")
    if reason or not values["subject"]:
        return fail(reason or "موضوع را وارد کنید.")
    ticket = insert("support_requests", values)
    return {"success": True, "message": "درخواست شما ثبت شد؛ شمارهٔ پیگیری %d." % ticket, "ticket_id": ticket}


@route("/api/partnership_application.php")
def partnership_application(req):
    values, reason = checked(req, "applicant_type", "full_name", "phone", "email", "organization_name",
                             "portfolio_url", "message")
    if reason:
        return fail(reason)
    if values["applicant_type"] not in ("author", "publisher", "collaborator"):
        return fail("نوع همکاری معتبر نیست.")
    if values["email"] and not EMAIL.match(values["email"]):
        return fail("ایمیل معتبر نیست.")
    if values["portfolio_url"] and not re.match(r"^https?://\S+\.\S+$", values["portfolio_url"]):
        return fail("نشانی نمونه‌کار معتبر نیست.")
    insert("partnership_applications", values)
    return {"success": True, "message": "درخواست همکاری ثبت شد؛ به‌زودی با شما تماس می‌گیریم."}


@route("/api/events.php")
def events(req):
    with db(write=False) as con:
        rows = con.execute("SELECT status_label, title, date_label, summary, action_url FROM service_events"
                           " WHERE active = 1 ORDER BY sort, id").fetchall()
    return {"success": True, "events": [dict(r) for r in rows]}
