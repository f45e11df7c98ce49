"""Stand-in for the app's backend, for local runs and tests: app messaging.

Caller: messaging/AppMessagingClient (JSON POST to bookshelf-app.example/api/app_messaging.php,
one path, the action in the body) for the sync job, foreground sync, push registration, the
campaign event queue, update prompts and services/NewsletterFragment.

Every request carries the device's state (installation_id, version, notification_permission,
push_token when known) and the account (phone + session_token, both empty when signed out); a
phone with a session that is not its own is 401 as everywhere. The installation row keeps the last
state seen, so a logout (empty phone) re-registers the token for the empty account.

Campaigns, releases, newsletter articles and delivery reminders are written by an operator (tests
insert rows); push delivery itself is not done here: a run hands a RemoteMessage to the app's FCM
service as the host would (data keys ketabestan_campaign_id, ketabestan_occurrence,
ketabestan_message_title/_body, ketabestan_action_type/_value, ktb_*; a notification message's
click_action is ketabestan.OPEN_NOTIFICATION).

Tables (times are epoch seconds):
  messaging_campaigns   one campaign occurrence as the app's AppMessage reads it. in_app/system are
                        its channels; placement top|bottom|center (center is a dialog); action_type
                        none|url|book|audio_book with action_value the https link or book reference.
                        audience all|signed_in|guest|phone:<09..>; due while starts_at <= now and
                        (ends_at is null or now < ends_at).
  messaging_installations  one row per installation_id: push_token, phone ('' = no account), the
                        device fields of the last request, registered_at (push), last_sync_at.
  messaging_campaign_events  the app's queued events; event_id (UUID) makes a resend harmless.
  app_releases          published versions. policy optional|forced|deadline; a deadline release is
                        sent as forced from grace_deadline_at on (configured_policy stays deadline).
  messaging_update_events  shown|download_clicked|remind_later|skipped per release and device.
  newsletter_articles   newsletter page, newest first, 10 per page.
  delivery_reminders    "your printed book has arrived" reminders per phone until acked_at is set
                        (the app acknowledges through commerce_api.php, action ack_reminders).
"""

import json
import time

from server import ApiError, db, now, require_session, route

SCHEMA = """
CREATE TABLE IF NOT EXISTS messaging_campaigns (
    id                INTEGER PRIMARY KEY,
    occurrence_key    TEXT NOT NULL DEFAULT 'once',
    title             TEXT NOT NULL,
    body              TEXT NOT NULL DEFAULT '',
    category          TEXT NOT NULL DEFAULT 'announcement',
    priority          TEXT NOT NULL DEFAULT 'normal',
    in_app            INTEGER NOT NULL DEFAULT 1,
    system            INTEGER NOT NULL DEFAULT 0,
    placement         TEXT NOT NULL DEFAULT 'top',
    image_url         TEXT NOT NULL DEFAULT '',
    action_type       TEXT NOT NULL DEFAULT 'none',
    action_value      TEXT NOT NULL DEFAULT '',
    action_label      TEXT NOT NULL DEFAULT '',
    dismissible       INTEGER NOT NULL DEFAULT 1,
    auto_hide_seconds INTEGER NOT NULL DEFAULT 0,
    audience          TEXT NOT NULL DEFAULT 'all',
    starts_at         INTEGER NOT NULL DEFAULT 0,
    ends_at           INTEGER
);
CREATE TABLE IF NOT EXISTS messaging_installations (
    installation_id         TEXT PRIMARY KEY,
    push_token              TEXT NOT NULL DEFAULT '',
    phone                   TEXT NOT NULL DEFAULT '',
    version_code            INTEGER NOT NULL DEFAULT 0,
    version_name            TEXT NOT NULL DEFAULT '',
    os_version              TEXT NOT NULL DEFAULT '',
    device_model            TEXT NOT NULL DEFAULT '',
    locale                  TEXT NOT NULL DEFAULT '',
    timezone                TEXT NOT NULL DEFAULT '',
    notification_permission TEXT NOT NULL DEFAULT 'unknown',
    registered_at           INTEGER,
    last_sync_at            INTEGER,
    updated_at              INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS messaging_campaign_events (
    event_id        TEXT PRIMARY KEY,
    installation_id TEXT NOT NULL,
    phone           TEXT NOT NULL DEFAULT '',
    campaign_id     INTEGER NOT NULL,
    occurrence_key  TEXT NOT NULL,
    channel         TEXT NOT NULL,
    event_type      TEXT NOT NULL,
    metadata        TEXT NOT NULL DEFAULT '{}',
    at              INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS app_releases (
    id                    INTEGER PRIMARY KEY,
    version_code          INTEGER NOT NULL UNIQUE,
    version_name          TEXT NOT NULL,
    title                 TEXT NOT NULL DEFAULT '',
    changelog             TEXT NOT NULL DEFAULT '',
    apk_url               TEXT NOT NULL,
    apk_sha256            TEXT NOT NULL DEFAULT '',
    policy                TEXT NOT NULL DEFAULT 'optional',
    grace_deadline_at     INTEGER,
    remind_interval_hours INTEGER NOT NULL DEFAULT 24,
    published_at          INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS messaging_update_events (
    id              INTEGER PRIMARY KEY,
    release_id      INTEGER NOT NULL,
    installation_id TEXT NOT NULL,
    event_type      TEXT NOT NULL,
    at              INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS newsletter_articles (
    id           INTEGER PRIMARY KEY,
    title        TEXT NOT NULL,
    image_url    TEXT NOT NULL DEFAULT '',
    body         TEXT NOT NULL DEFAULT '',
    published_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS delivery_reminders (
    notification_id TEXT PRIMARY KEY,
    phone           TEXT NOT NULL,
    order_id        INTEGER NOT NULL,
    title           TEXT NOT NULL,
    message         TEXT NOT NULL,
    created_at      INTEGER NOT NULL,
    acked_at        INTEGER
);
"""

POLL_AFTER_SECONDS = 900
PAGE = 10
CHANNELS = ("in_app", "system")
CAMPAIGN_EVENTS = ("displayed", "opened", "dismissed", "failed")
UPDATE_EVENTS = ("shown", "download_clicked", "remind_later", "skipped")

with db() as _con:
    for _statement in filter(str.strip, SCHEMA.split(";")):
        _con.execute(_statement)


def as_int(value, default=0):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def account_phone(con, req):
    """The request's phone once its session checks out; '' for a signed-out device."""
    if not req.get("phone"):
        return ""
    return require_session(con, req)["phone"]


def installation(req):
    installation_id = req.get("installation_id")
    if not installation_id:
        raise ApiError(400, "شناسه نصب برنامه ارسال نشده است.")
    return installation_id


def remember_device(con, req, phone, **extra):
    """Upserts the installation with this request's device fields (and push token when sent)."""
    fields = dict(phone=phone, version_code=as_int(req.get("version_code")), version_name=req.get("version_name"),
                  os_version=req.get("os_version"), device_model=req.get("device_model"), locale=req.get("locale"),
                  timezone=req.get("timezone"), notification_permission=req.get("notification_permission", "unknown"),
                  updated_at=now(), **extra)
    if req.get("push_token"):
        fields["push_token"] = req.get("push_token")
    con.execute("INSERT OR IGNORE INTO messaging_installations (installation_id, updated_at) VALUES (?, ?)",
                (installation(req), now()))
    con.execute("UPDATE messaging_installations SET %s WHERE installation_id = ?"
                % ", ".join("%s = ?" % k for k in fields), (*fields.values(), installation(req)))


def campaign_json(row):
    return {
        "id": row["id"], "occurrence_key": row["occurrence_key"], "title": row["title"], "body": row["body"],
        "category": row["category"], "priority": row["priority"],
        "channels": {"in_app": bool(row["in_app"]), "system": bool(row["system"])},
        "placement": row["placement"], "image_url": row["image_url"], "action_type": row["action_type"],
        "action_value": row["action_value"], "action_label": row["action_label"],
        "dismissible": bool(row["dismissible"]), "auto_hide_seconds": row["auto_hide_seconds"],
    }


def release_json(row):
    forced = row["policy"] == "forced" or (
        row["policy"] == "deadline" and row["grace_deadline_at"] is not None and now() >= row["grace_deadline_at"])
    deadline = ""
    if row["grace_deadline_at"] is not None:
        deadline = time.strftime("%Y-%m-%d", time.gmtime(row["grace_deadline_at"]))
    return {
        "id": row["id"], "version_code": row["version_code"], "version_name": row["version_name"],
        "title": row["title"], "changelog": row["changelog"], "apk_url": row["apk_url"],
        "apk_sha256": row["apk_sha256"], "policy": "forced" if forced else row["policy"],
        "configured_policy": row["policy"], "grace_deadline": deadline,
        "remind_interval_hours": row["remind_interval_hours"],
    }


def due_campaigns(con, phone):
    audiences = ["all", "signed_in" if phone else "guest"] + (["phone:" + phone] if phone else [])
    rows = con.execute(
        "SELECT * FROM messaging_campaigns WHERE starts_at <= ? AND (ends_at IS NULL OR ends_at > ?)"
        " AND audience IN (%s) ORDER BY priority = 'high' DESC, id" % ",".join("?" * len(audiences)),
        (now(), now(), *audiences)).fetchall()
    return [campaign_json(r) for r in rows]


def sync(con, req):
    phone = account_phone(con, req)
    remember_device(con, req, phone, last_sync_at=now())
    reply = {"success": True, "campaigns": due_campaigns(con, phone), "poll_after_seconds": POLL_AFTER_SECONDS,
             "delivery_reminders": []}
    if phone:
        reply["delivery_reminders"] = [
            {"order_id": r["order_id"], "title": r["title"], "message": r["message"],
             "notification_id": r["notification_id"]}
            for r in con.execute("SELECT * FROM delivery_reminders WHERE phone = ? AND acked_at IS NULL"
                                 " ORDER BY created_at", (phone,))]
    newer = con.execute("SELECT * FROM app_releases WHERE version_code > ? ORDER BY version_code DESC LIMIT 1",
                        (as_int(req.get("version_code")),)).fetchone()
    if newer is not None:
        reply["update"] = release_json(newer)
    return reply


def push_register(con, req):
    if not req.get("push_token"):
        return {"success": False, "message": "توکن پوش ارسال نشده است."}
    remember_device(con, req, account_phone(con, req), registered_at=now())
    return {"success": True}


def newsletter(con, req):
    before = as_int(req.get("before_id"))
    rows = con.execute("SELECT * FROM newsletter_articles WHERE (? = 0 OR id < ?) ORDER BY id DESC LIMIT ?",
                       (before, before, PAGE)).fetchall()
    next_before = rows[-1]["id"] if rows else 0
    more = bool(rows) and con.execute("SELECT 1 FROM newsletter_articles WHERE id < ?", (next_before,)).fetchone()
    reply = {"success": True, "next_before_id": next_before, "has_more": bool(more),
             "articles": [{"id": r["id"], "title": r["title"], "image_url": r["image_url"], "body": r["body"]}
                          for r in rows]}
    latest = con.execute("SELECT * FROM app_releases ORDER BY version_code DESC LIMIT 1").fetchone()
    if latest is not None:
        reply["release"] = release_json(latest)
    return reply


def campaign_event(con, req):
    campaign_id, channel, event = as_int(req.get("campaign_id")), req.get("channel"), req.get("event_type")
    if campaign_id <= 0 or channel not in CHANNELS or event not in CAMPAIGN_EVENTS or not req.get("event_id"):
        return {"success": False, "message": "رویداد پیام نامعتبر است."}
    metadata = req.get("metadata", {})
    con.execute("INSERT OR IGNORE INTO messaging_campaign_events (event_id, installation_id, phone, campaign_id,"
                " occurrence_key, channel, event_type, metadata, at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                (req.get("event_id"), installation(req), account_phone(con, req), campaign_id,
                 req.get("occurrence_key", "once"), channel, event,
                 json.dumps(metadata if isinstance(metadata, dict) else {}, ensure_ascii=False), now()))
    return {"success": True}


def update_event(con, req):
    release_id, event = as_int(req.get("release_id")), req.get("event_type")
    if event not in UPDATE_EVENTS or con.execute("SELECT 1 FROM app_releases WHERE id = ?", (release_id,)).fetchone() is None:
        return {"success": False, "message": "رویداد به‌روزرسانی نامعتبر است."}
    con.execute("INSERT INTO messaging_update_events (release_id, installation_id, event_type, at) VALUES (?, ?, ?, ?)",
                (release_id, installation(req), event, now()))
    return {"success": True}


ACTIONS = {"sync": sync, "push_register": push_register, "newsletter": newsletter,
           "campaign_event": campaign_event, "update_event": update_event}


@route("/api/app_messaging.php")
def app_messaging(req):
    action = ACTIONS.get(req.get("action"))
    if action is None:
        return {"success": False, "message": "درخواست پیام‌رسانی ناشناخته است."}
    with db() as con:
        return action(con, req)
