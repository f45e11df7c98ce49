"""Stand-in for the app's backend, for local runs and tests: the podcast centre.

Callers: podcasts/PodcastClient (form POST podcasts.example/api/podcasts_api.php; phone,
session_token and device_id only when signed in), the PodcastActivity helpers (follow, bookmark,
play position) and HomeFragment's producer shelf (podcasts.example/api/list.php). Guests may
browse; following, bookmarks and positions need a session. Episode audio is a short generated WAV.
"""

from server import ApiError, Reply, db, now, require_session, route

from .account import as_int, fail
from .midgard import wav_bytes

SCHEMA = """
CREATE TABLE IF NOT EXISTS podcast_producers (
    id          INTEGER PRIMARY KEY,
    title       TEXT NOT NULL,
    author      TEXT NOT NULL,
    image       TEXT NOT NULL,
    description TEXT NOT NULL
);
-- audio_url points at this server's generated clip (podcast_audio.php?episode_id=N).
CREATE TABLE IF NOT EXISTS podcast_episodes (
    id               INTEGER PRIMARY KEY,
    podcast_id       INTEGER NOT NULL REFERENCES podcast_producers(id),
    title            TEXT NOT NULL,
    summary          TEXT NOT NULL,
    duration_seconds INTEGER NOT NULL,
    published_at     TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS podcast_follows (
    account_id INTEGER NOT NULL REFERENCES accounts(id),
    podcast_id INTEGER NOT NULL REFERENCES podcast_producers(id),
    notify     INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (account_id, podcast_id)
);
CREATE TABLE IF NOT EXISTS podcast_bookmarks (
    account_id INTEGER NOT NULL REFERENCES accounts(id),
    episode_id INTEGER NOT NULL REFERENCES podcast_episodes(id),
    created_at INTEGER NOT NULL,
    PRIMARY KEY (account_id, episode_id)
);
CREATE TABLE IF NOT EXISTS podcast_positions (
    account_id       INTEGER NOT NULL REFERENCES accounts(id),
    episode_id       INTEGER NOT NULL REFERENCES podcast_episodes(id),
    position_seconds INTEGER NOT NULL,
    updated_at       INTEGER NOT NULL,
    PRIMARY KEY (account_id, episode_id)
);
INSERT OR IGNORE INTO podcast_producers VALUES
 (1, 'کتاب‌گرد', 'تحریریهٔ کتابخانه', 'https://media.cdn.example/podcasts/producer_1.png', 'گفت‌وگو دربارهٔ کتاب‌های تازه.'),
 (2, 'قصه‌های شب', 'راویان میدگارد', 'https://media.cdn.example/podcasts/producer_2.png', 'داستان‌های کوتاه شبانه.');
INSERT OR IGNORE INTO podcast_episodes VALUES
 (1, 1, 'قسمت یک: آغاز', 'معرفی کتاب‌های فصل.', 3, '1405-01-10'),
 (2, 1, 'قسمت دو: نویسندگان', 'گفت‌وگو با دو نویسنده.', 3, '1405-01-17'),
 (3, 2, 'آخرین سرباز', 'روایتی از دروازهٔ میدگارد.', 3, '1405-02-01');
"""

PRODUCER = ("SELECT p.*, (SELECT COUNT(*) FROM podcast_episodes e WHERE e.podcast_id = p.id) AS episode_count"
            " FROM podcast_producers p")


def episode_json(con, acc, e):
    item = dict(e)
    item["audio_url"] = "https://podcasts.example/api/podcast_audio.php?episode_id=%d" % e["id"]
    if acc:
        item["bookmarked"] = con.execute("SELECT 1 FROM podcast_bookmarks WHERE account_id = ? AND episode_id = ?",
                                         (acc["id"], e["id"])).fetchone() is not None
    return item


def producers(con, acc, limit):
    rows = con.execute(PRODUCER + " ORDER BY p.id LIMIT ?", (limit,)).fetchall()
    items = [dict(r) for r in rows]
    for p in items:
        f = con.execute("SELECT notify FROM podcast_follows WHERE account_id = ? AND podcast_id = ?",
                        (acc["id"] if acc else 0, p["id"])).fetchone()
        p["following"], p["notify"] = f is not None, bool(f and f["notify"])
    return items


def episode(con, req):
    e = con.execute("SELECT * FROM podcast_episodes WHERE id = ?", (as_int(req.get("episode_id")),)).fetchone()
    if e is None:
        raise ApiError(200, "این قسمت پیدا نشد.")
    return e


def a_list(con, acc, req):
    return {"success": True, "items": producers(con, acc, max(1, as_int(req.get("limit"), 20)))}


def a_producer(con, acc, req):
    pid = as_int(req.get("podcast_id"))
    p = next((p for p in producers(con, acc, 1000) if p["id"] == pid), None)
    if p is None:
        return fail("این پادکست پیدا نشد.")
    eps = con.execute("SELECT * FROM podcast_episodes WHERE podcast_id = ? ORDER BY id DESC", (pid,))
    return {"success": True, "podcast": p, "items": [episode_json(con, acc, e) for e in eps]}


def a_follow(con, acc, req):
    pid = as_int(req.get("podcast_id"))
    if not con.execute("SELECT 1 FROM podcast_producers WHERE id = ?", (pid,)).fetchone():
        return fail("این پادکست پیدا نشد.")
    con.execute("DELETE FROM podcast_follows WHERE account_id = ? AND podcast_id = ?", (acc["id"], pid))
    if req.get("follow") == "1":
        con.execute("INSERT INTO podcast_follows VALUES (?, ?, ?)", (acc["id"], pid, int(req.get("notify") == "1")))
    return {"success": True, "message": "تنظیمات ذخیره شد."}


def a_bookmark(con, acc, req):
    e = episode(con, req)
    con.execute("DELETE FROM podcast_bookmarks WHERE account_id = ? AND episode_id = ?", (acc["id"], e["id"]))
    if req.get("bookmark", "1") == "1":
        con.execute("INSERT INTO podcast_bookmarks VALUES (?, ?, ?)", (acc["id"], e["id"], now()))
    return {"success": True, "message": "نشانک ذخیره شد."}


def a_bookmarks(con, acc, req):
    rows = con.execute("SELECT e.* FROM podcast_bookmarks b JOIN podcast_episodes e ON e.id = b.episode_id"
                       " WHERE b.account_id = ? ORDER BY b.created_at DESC", (acc["id"],))
    return {"success": True, "items": [episode_json(con, acc, e) for e in rows]}


def a_progress_save(con, acc, req):
    e = episode(con, req)
    seconds = as_int(req.get("position_seconds"), -1)
    if seconds < 0:
        return fail("موقعیت پخش نامعتبر است.")
    con.execute("INSERT OR REPLACE INTO podcast_positions VALUES (?, ?, ?, ?)", (acc["id"], e["id"], seconds, now()))
    return {"success": True}


def a_progress(con, acc, req):
    rows = con.execute("SELECT episode_id, position_seconds FROM podcast_positions WHERE account_id = ?"
                       " AND episode_id = ?", (acc["id"], episode(con, req)["id"]))
    return {"success": True, "items": [dict(r) for r in rows]}


GUEST = {"list": a_list, "producer": a_producer}
MEMBER = {"follow": a_follow, "bookmark": a_bookmark, "bookmarks": a_bookmarks,
          "progress_save": a_progress_save, "progress": a_progress}


@route("/api/podcasts_api.php")
def podcasts_api(req):
    name = req.get("action")
    action = GUEST.get(name) or MEMBER.get(name)
    if action is None:
        return fail("درخواست نامعتبر است.")
    with db() as con:
        acc = require_session(con, req) if req.get("session_token") else None
        if acc is None and name in MEMBER:
            return fail("برای این کار ابتدا وارد حساب شوید.")
        return action(con, acc, req)


@route("/api/list.php")
def producer_shelf(req):
    """HomeFragment's shelf: {podcasts[]{id, title, author, image, episode_count}}."""
    if req.host != "podcasts.example":
        raise ApiError(404, "این نشانی در سرور وجود ندارد.")
    with db(write=False) as con:
        return {"success": True, "podcasts": producers(con, None, 8)}


@route("/api/podcast_audio.php")
def podcast_audio(req):
    with db(write=False) as con:
        e = con.execute("SELECT * FROM podcast_episodes WHERE id = ?", (as_int(req.get("episode_id")),)).fetchone()
    if e is None:
        raise ApiError(404, "این قسمت پیدا نشد.")
    return Reply(wav_bytes(e["duration_seconds"], 330 + 40 * e["id"]), content_type="audio/wav")
