"""Stand-in for the app's backend, for local runs and tests: author channels and serialised parts.

Callers: authors/AuthorCommunityApiCall (form POST bookshelf.example/api/author_community_api.php
with action, phone, session_token, device_id), AuthorCommunityToggleFollow, ...PurchasePart and
catalogs/CreatorWorksFragment (action=channel&author=<slug>, on callarex.example). Replies carry
their payload under data (data.channel as CreatorWorksFragment reads it).

A part is bought with the wallet only (buy_wallet + idempotency_key); the wallet is empty unless
a test inserts into wallet_entries. Any other buy_* action is a payment gateway, which the
stand-in refuses.
"""

from server import ApiError, route

from .account import as_int, dispatch, fail, once, pay_from_wallet, stamp

SCHEMA = """
CREATE TABLE IF NOT EXISTS author_channels (
    id           INTEGER PRIMARY KEY,
    slug         TEXT NOT NULL UNIQUE,
    display_name TEXT NOT NULL,
    avatar_url   TEXT NOT NULL,
    badge_label  TEXT NOT NULL,
    bio          TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS author_follows (
    account_id INTEGER NOT NULL REFERENCES accounts(id),
    channel_id INTEGER NOT NULL REFERENCES author_channels(id),
    created_at INTEGER NOT NULL,
    PRIMARY KEY (account_id, channel_id)
);
-- The notebook: numbered parts of a serial; price 0 is free. body is the part's text.
CREATE TABLE IF NOT EXISTS author_parts (
    id          INTEGER PRIMARY KEY,
    channel_id  INTEGER NOT NULL REFERENCES author_channels(id),
    number      INTEGER NOT NULL,
    title       TEXT NOT NULL,
    summary     TEXT NOT NULL,
    price_toman INTEGER NOT NULL,
    body        TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS author_purchases (
    account_id  INTEGER NOT NULL REFERENCES accounts(id),
    part_id     INTEGER NOT NULL REFERENCES author_parts(id),
    price_toman INTEGER NOT NULL,
    created_at  INTEGER NOT NULL,
    PRIMARY KEY (account_id, part_id)
);
INSERT OR IGNORE INTO author_channels VALUES
 (1, 'sara-rahimi', 'سارا رحیمی', 'https://media.cdn.example/authors/sara-rahimi.png', 'نویسندهٔ برگزیده', 'داستان‌های دنباله‌دار شهری.'),
 (2, 'midgard-scribe', 'کاتب میدگارد', 'https://media.cdn.example/authors/midgard-scribe.png', 'راوی میدگارد', 'روایت‌های جهان میدگارد.'),
 -- The catalog's authors (catalog.py), so a book's creator has a channel too.
 (3, 'maryam-nemouneh', 'مریم نمونه', 'https://cdn.example/content/portrait-maryam-nemouneh.png', 'نویسنده برگزیده', 'رمان‌نویس.'),
 (4, 'bahram-nemouneh', 'بهرام نمونه', 'https://cdn.example/content/portrait-bahram-nemouneh.png', 'شاعر', 'شاعر و مترجم.'),
 (5, 'nima-tarrah', 'نیما طراح', 'https://cdn.example/content/portrait-nima-tarrah.png', 'تصویرگر', 'تصویرگر کمیک.');
INSERT OR IGNORE INTO author_parts VALUES
 (1, 1, 1, 'پارت ۱: خانهٔ کوچه', 'آغاز ماجرا.', 0, 'متن پارت نخست: در کوچه‌ای باریک، خانه‌ای بود که چراغش هیچ‌گاه خاموش نمی‌شد.'),
 (2, 1, 2, 'پارت ۲: نامه', 'نامه‌ای بی‌نشان.', 5000, 'متن پارت دوم: نامه بی‌امضا بود و تنها یک جمله داشت.'),
 (3, 2, 1, 'پارت ۱: دروازه', 'دروازهٔ مهرشده.', 8000, 'متن پارت نخست: آخرین سرباز کنار دروازه ایستاده بود.');
"""


def channel_json(con, acc, c):
    item = {k: c[k] for k in ("id", "slug", "display_name", "avatar_url", "badge_label", "bio")}
    item["follower_count"] = con.execute("SELECT COUNT(*) FROM author_follows WHERE channel_id = ?", (c["id"],)).fetchone()[0]
    item["following"] = con.execute("SELECT 1 FROM author_follows WHERE account_id = ? AND channel_id = ?",
                                    (acc["id"] if acc else 0, c["id"])).fetchone() is not None
    return item


def part_json(con, acc, p, body=False):
    bought = con.execute("SELECT created_at FROM author_purchases WHERE account_id = ? AND part_id = ?",
                         (acc["id"] if acc else 0, p["id"])).fetchone()
    item = {k: p[k] for k in ("id", "channel_id", "number", "title", "summary", "price_toman")}
    item.update(free=p["price_toman"] == 0, owned=bool(bought) or p["price_toman"] == 0,
                purchased_at=stamp(bought[0]) if bought else None)
    if body:
        item["body"] = p["body"]
    return item


def find(con, table, key, value):
    row = con.execute("SELECT * FROM %s WHERE %s = ?" % (table, key), (value,)).fetchone()
    if row is None:
        raise ApiError(200, "کانال یا پارت پیدا نشد.")
    return row


def a_channels(con, acc, req):
    rows = con.execute("SELECT * FROM author_channels ORDER BY id")
    return {"success": True, "data": {"channels": [channel_json(con, acc, c) for c in rows]}}


def a_channel(con, acc, req):
    """channel_id (series_id for the notebook: one serial per channel), or author (slug or display
    name) as CreatorWorksFragment sends it; with the notebook."""
    author = req.get("author")
    c = (con.execute("SELECT * FROM author_channels WHERE ? IN (slug, display_name)", (author,)).fetchone()
         if author else None) or find(con, "author_channels", "id", as_int(req.get("channel_id") or req.get("series_id")))
    parts = con.execute("SELECT * FROM author_parts WHERE channel_id = ? ORDER BY number", (c["id"],))
    return {"success": True, "data": {"channel": channel_json(con, acc, c),
                                      "parts": [part_json(con, acc, p) for p in parts]}}


def a_follow(con, acc, req, follow=True):
    c = find(con, "author_channels", "id", as_int(req.get("channel_id")))
    con.execute("DELETE FROM author_follows WHERE account_id = ? AND channel_id = ?", (acc["id"], c["id"]))
    if follow:
        con.execute("INSERT INTO author_follows VALUES (?, ?, strftime('%s','now'))", (acc["id"], c["id"]))
    return {"success": True, "message": "دنبال می‌کنید." if follow else "دنبال‌کردن لغو شد.",
            "data": {"channel": channel_json(con, acc, c)}}


def a_buy_wallet(con, acc, req):
    p = find(con, "author_parts", "id", as_int(req.get("part_id")))

    def buy():
        if part_json(con, acc, p)["owned"]:
            return {"success": True, "message": "این پارت را از قبل دارید.", "data": {"part": part_json(con, acc, p)}}
        reason = pay_from_wallet(con, acc["id"], p["price_toman"], "خرید " + p["title"])
        if reason:
            return fail(reason)
        con.execute("INSERT INTO author_purchases VALUES (?, ?, ?, strftime('%s','now'))",
                    (acc["id"], p["id"], p["price_toman"]))
        return {"success": True, "message": "پارت خریداری شد.", "data": {"part": part_json(con, acc, p)}}
    return once(con, acc, req.get("idempotency_key"), buy)


def a_download(con, acc, req):
    p = find(con, "author_parts", "id", as_int(req.get("part_id")))
    if not part_json(con, acc, p)["owned"]:
        return fail("این پارت را هنوز نخریده‌اید.")
    return {"success": True, "data": {"part": part_json(con, acc, p, body=True)}}


ACTIONS = {"channels": a_channels, "channel": a_channel, "notebook": a_channel, "follow": a_follow,
           "unfollow": lambda con, acc, req: a_follow(con, acc, req, False),
           "buy_wallet": a_buy_wallet, "download_part": a_download}


@route("/api/author_community_api.php")
def author_community_api(req):
    name = req.get("action")
    if name.startswith("buy_") and name not in ACTIONS:
        return fail("پرداخت مستقیم در دسترس نیست؛ از کیف پول استفاده کنید.")
    # Guests may browse channels and notebooks; following, buying and downloading need a session.
    guest = name in ("channels", "channel", "notebook") and not req.get("session_token")
    return dispatch(req, ACTIONS, session=not guest)
