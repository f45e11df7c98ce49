"""Stand-in for the app's backend, for local runs and tests: the account hub and gamification.

Callers: profile/AccountHubActivity (GET library.example/api/account_hub.php?section=..., JSON
POST gamification_action.php), gamification/GamificationEventClient (JSON POST
books.example/api/gamification_event.php). Also the shared pieces other areas use: the wallet
(a ledger; its balance is the sum), the points/XP ledger with the rank ladder, and stored replies
for idempotency keys.

Billing stays unpaid: nothing here adds money. A test funds an account by inserting a row into
wallet_entries (amount_toman > 0) directly.
"""

import datetime
import json
import secrets

from server import ApiError, db, now, require_session, route

SCHEMA = """
-- The wallet: one row per movement (toman, signed); the balance is the sum. Nothing in the
-- stand-in credits it except sales between users; a paid top-up (commerce) and tests add funds with INSERT.
-- kind is 'topup' for a paid gateway top-up (commerce), else empty; transaction_id links it.
CREATE TABLE IF NOT EXISTS wallet_entries (
    id             INTEGER PRIMARY KEY,
    account_id     INTEGER NOT NULL REFERENCES accounts(id),
    amount_toman   INTEGER NOT NULL,
    description    TEXT NOT NULL DEFAULT '',
    kind           TEXT NOT NULL DEFAULT '',
    transaction_id INTEGER,
    created_at     INTEGER NOT NULL
);

-- Club points and wizard XP earned or spent (signed), with the reason shown in the hub.
CREATE TABLE IF NOT EXISTS reward_entries (
    id         INTEGER PRIMARY KEY,
    account_id INTEGER NOT NULL REFERENCES accounts(id),
    points     INTEGER NOT NULL DEFAULT 0,
    xp         INTEGER NOT NULL DEFAULT 0,
    reason     TEXT NOT NULL,
    created_at INTEGER NOT NULL
);

-- Replies already given for an idempotency key, replayed when the key comes again.
CREATE TABLE IF NOT EXISTS idempotent_replies (
    account_id INTEGER NOT NULL,
    key        TEXT NOT NULL,
    reply      TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    PRIMARY KEY (account_id, key)
);

-- gamification_event.php: reading_seconds (value = seconds) and book_finished (value 1).
CREATE TABLE IF NOT EXISTS game_events (
    id              INTEGER PRIMARY KEY,
    account_id      INTEGER NOT NULL REFERENCES accounts(id),
    event           TEXT NOT NULL,
    value           INTEGER NOT NULL,
    book_id         INTEGER,
    metadata        TEXT NOT NULL DEFAULT '{}',
    idempotency_key TEXT NOT NULL,
    created_at      INTEGER NOT NULL,
    UNIQUE (account_id, idempotency_key)
);

-- Missions and challenges: progress is the metric (reading_minutes | books_finished |
-- midgard_fragments) counted since the account was made (missions) or the challenge was joined.
CREATE TABLE IF NOT EXISTS hub_goals (
    id            INTEGER PRIMARY KEY,
    kind          TEXT NOT NULL,          -- mission | challenge
    title         TEXT NOT NULL,
    description   TEXT NOT NULL,
    metric        TEXT NOT NULL,
    target        INTEGER NOT NULL,
    reward_points INTEGER NOT NULL,
    reward_xp     INTEGER NOT NULL,
    ends_at       TEXT NOT NULL DEFAULT ''
);
-- joined_at: challenge membership (left challenges are deleted); claimed_at: reward taken.
CREATE TABLE IF NOT EXISTS hub_goal_states (
    account_id INTEGER NOT NULL REFERENCES accounts(id),
    goal_id    INTEGER NOT NULL REFERENCES hub_goals(id),
    joined_at  INTEGER,
    claimed_at INTEGER,
    PRIMARY KEY (account_id, goal_id)
);

-- Rewards bought with club points; stock NULL is unlimited. kind: coupon | freeze | frame.
CREATE TABLE IF NOT EXISTS hub_rewards (
    id          INTEGER PRIMARY KEY,
    title       TEXT NOT NULL,
    description TEXT NOT NULL,
    kind        TEXT NOT NULL,
    points_cost INTEGER NOT NULL,
    stock       INTEGER
);
CREATE TABLE IF NOT EXISTS hub_redemptions (
    id           INTEGER PRIMARY KEY,
    account_id   INTEGER NOT NULL REFERENCES accounts(id),
    reward_id    INTEGER NOT NULL REFERENCES hub_rewards(id),
    title        TEXT NOT NULL,
    points_spent INTEGER NOT NULL,
    delivery     TEXT NOT NULL,           -- JSON {coupon_code, discount_percent, expires_at, freeze_added, frame_key}
    created_at   INTEGER NOT NULL
);

INSERT OR IGNORE INTO hub_goals VALUES
 (1, 'mission', 'ده دقیقه مطالعه', 'ده دقیقه کتاب بخوان.', 'reading_minutes', 10, 20, 10, ''),
 (2, 'mission', 'یک ساعت مطالعه', 'در مجموع یک ساعت کتاب بخوان.', 'reading_minutes', 60, 50, 30, ''),
 (3, 'mission', 'پایان یک کتاب', 'یک کتاب را تا پایان بخوان.', 'books_finished', 1, 100, 50, ''),
 (4, 'mission', 'پارهٔ پیشگویی', 'در میدگارد نخستین پاره را پیدا کن.', 'midgard_fragments', 1, 40, 40, ''),
 (11, 'challenge', 'چالش سه ساعت', 'سه ساعت مطالعه پس از پیوستن.', 'reading_minutes', 180, 150, 80, '1406/12/29'),
 (12, 'challenge', 'دو کتاب تا پایان', 'دو کتاب را پس از پیوستن تمام کن.', 'books_finished', 2, 200, 120, '1406/12/29');
INSERT OR IGNORE INTO hub_rewards VALUES
 (1, 'کوپن ده درصدی', 'ده درصد تخفیف برای خرید بعدی.', 'coupon', 100, NULL),
 (2, 'یخ‌زدگی زنجیره', 'یک روز از زنجیرهٔ مطالعه محفوظ می‌ماند.', 'freeze', 60, NULL),
 (3, 'قاب طلایی پروفایل', 'قاب ویژهٔ تصویر پروفایل.', 'frame', 150, 5);
"""

# (minimum XP, title, description, benefits) per level, from level 1.
RANKS = [
    (0, "رهگذر کتابخانه نمونه", "نخستین قدم‌ها در کتابخانه.", ["دسترسی به مأموریت‌ها"]),
    (100, "شاگرد کتابخانه", "مطالعه به عادت تبدیل شده است.", ["کوپن‌های باشگاه"]),
    (300, "کتاب‌خوان پیگیر", "هر هفته با کتاب‌ها هستی.", ["چالش‌های ویژه"]),
    (700, "جادوگر واژه‌ها", "واژه‌ها از تو فرمان می‌برند.", ["قاب‌های ویژه", "پیشنهادهای زودهنگام"]),
    (1500, "استاد کتابخانه", "بالاترین رتبهٔ کتابخانه.", ["همهٔ مزیت‌ها"]),
]
STREAK_MILESTONES = (3, 7, 14, 30, 60, 100)
ADMIN_SUMMARIES = {"users": "SELECT COUNT(*) || ' حساب ثبت شده است.' FROM accounts",
                   "content": "SELECT 'محتوای سرویس‌ها در دسترس است.'",
                   "access": "SELECT COUNT(*) || ' حساب دسترسی مدیریتی دارد.' FROM accounts WHERE admin_sections != ''",
                   "audit": "SELECT COUNT(*) || ' نشست ثبت شده است.' FROM sessions",
                   "exports": "SELECT 'خروجی‌ها آماده‌اند.'"}


def fail(message, **extra):
    return dict(success=False, message=message, **extra)


def stamp(epoch):
    return datetime.datetime.fromtimestamp(epoch, datetime.timezone.utc).strftime("%Y-%m-%d %H:%M")


def as_int(value, default=0):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return default


def dispatch(req, actions, session=True, write=True):
    """Runs actions[req.action](con, acc, req) in one transaction; acc is the signed-in account
    (401 when the session is bad), or None when session is False."""
    action = actions.get(req.get("action"))
    if action is None:
        return fail("درخواست نامعتبر است.")
    with db(write) as con:
        return action(con, require_session(con, req) if session else None, req)


def once(con, acc, key, make):
    """The stored reply for this idempotency key, or make()'s reply stored under it when it
    succeeds (a failure may be retried with the same key)."""
    if key:
        row = con.execute("SELECT reply FROM idempotent_replies WHERE account_id = ? AND key = ?",
                          (acc["id"], key)).fetchone()
        if row:
            return json.loads(row["reply"])
    reply = make()
    if key and reply.get("success"):
        con.execute("INSERT INTO idempotent_replies VALUES (?, ?, ?, ?)",
                    (acc["id"], key, json.dumps(reply, ensure_ascii=False), now()))
    return reply


# --- wallet and rewards (shared) ------------------------------------------------------------

def wallet_balance(con, account_id):
    return con.execute("SELECT COALESCE(SUM(amount_toman), 0) FROM wallet_entries WHERE account_id = ?",
                       (account_id,)).fetchone()[0]


def wallet_move(con, account_id, amount, description):
    con.execute("INSERT INTO wallet_entries (account_id, amount_toman, description, created_at) VALUES (?, ?, ?, ?)",
                (account_id, amount, description, now()))


def pay_from_wallet(con, account_id, price, description):
    """None when paid, else the Persian reason (the wallet is only what tests put in it)."""
    if wallet_balance(con, account_id) < price:
        return "موجودی کیف پول کافی نیست؛ ابتدا کیف پول را شارژ کنید."
    if price:
        wallet_move(con, account_id, -price, description)
    return None


def award(con, account_id, points, xp, reason):
    con.execute("INSERT INTO reward_entries (account_id, points, xp, reason, created_at) VALUES (?, ?, ?, ?, ?)",
                (account_id, points, xp, reason, now()))


def totals(con, account_id):
    row = con.execute("SELECT COALESCE(SUM(points), 0), COALESCE(SUM(xp), 0) FROM reward_entries"
                      " WHERE account_id = ?", (account_id,)).fetchone()
    return row[0], row[1]


def rank_of(xp):
    """(level from 1, rank row, next rank's minimum XP)."""
    level = max(i for i, r in enumerate(RANKS) if xp >= r[0])
    nxt = RANKS[level + 1][0] if level + 1 < len(RANKS) else RANKS[-1][0]
    return level + 1, RANKS[level], nxt


def rank_path(xp):
    """Midgard's entry.rank_path over the same ladder."""
    level, rank, _ = rank_of(xp)
    return {"xp": xp, "current_index": level - 1, "current_title": rank[1],
            "items": [{"index": i, "title": r[1], "minimum_xp": r[0], "current": i == level - 1,
                       "unlocked": xp >= r[0]} for i, r in enumerate(RANKS)]}


# --- progress metrics -----------------------------------------------------------------------

METRICS = {
    "reading_minutes": "SELECT COALESCE(SUM(value), 0) / 60 FROM game_events"
                       " WHERE account_id = ? AND event = 'reading_seconds' AND created_at >= ?",
    "books_finished": "SELECT COUNT(*) FROM game_events WHERE account_id = ? AND event = 'book_finished'"
                      " AND created_at >= ?",
    "midgard_fragments": "SELECT COUNT(*) FROM midgard_artifacts WHERE account_id = ? AND claimed_at >= ?"
                         " AND artifact_type = 'FRAGMENT'",
}


def metric(con, account_id, name, since=0):
    return con.execute(METRICS[name], (account_id, since)).fetchone()[0]


def streak(con, account_id):
    """(current, best) run of UTC days with reading; the current run may end yesterday."""
    days = sorted({r[0] // 86400 for r in con.execute(
        "SELECT created_at FROM game_events WHERE account_id = ? AND event = 'reading_seconds'", (account_id,))})
    best = run = 0
    for i, d in enumerate(days):
        run = run + 1 if i and d == days[i - 1] + 1 else 1
        best = max(best, run)
    current = run if days and days[-1] >= now() // 86400 - 1 else 0
    return current, best


def goals(con, acc, kind):
    rows = con.execute("SELECT g.*, s.joined_at, s.claimed_at FROM hub_goals g LEFT JOIN hub_goal_states s"
                       " ON s.goal_id = g.id AND s.account_id = ? WHERE g.kind = ? ORDER BY g.id", (acc["id"], kind))
    out = []
    for g in rows:
        joined = kind == "mission" or g["joined_at"] is not None
        since = acc["created_at"] if kind == "mission" else (g["joined_at"] or now())
        progress = min(metric(con, acc["id"], g["metric"], since), g["target"]) if joined else 0
        status = ("claimed" if g["claimed_at"] else "completed" if progress >= g["target"] else "joined"
                  if kind == "challenge" and joined else "not_joined" if kind == "challenge" else "active")
        item = {"id": g["id"], "title": g["title"], "description": g["description"], "progress": progress,
                "target": g["target"], "status": status, "reward_points": g["reward_points"],
                "reward_xp": g["reward_xp"]}
        if kind == "challenge":
            item["participants"] = con.execute("SELECT COUNT(*) FROM hub_goal_states WHERE goal_id = ?"
                                               " AND joined_at IS NOT NULL", (g["id"],)).fetchone()[0]
            item["ends_at"] = g["ends_at"]
        out.append(item)
    return out


def badges(con, acc):
    reading = metric(con, acc["id"], "reading_minutes")
    current, best = streak(con, acc["id"])
    rules = [("نخستین صفحه", "نخستین دقیقهٔ مطالعه.", reading, 1, False),
             ("کتاب‌خوان پیگیر", "ده ساعت مطالعه.", reading, 600, False),
             ("زنجیرهٔ هفت‌روزه", "هفت روز پیاپی مطالعه.", best, 7, False),
             ("پایان‌بخش", "یک کتاب را تمام کن.", metric(con, acc["id"], "books_finished"), 1, False),
             ("یابندهٔ پاره", "رازی در میدگارد.", metric(con, acc["id"], "midgard_fragments"), 1, True)]
    return [{"title": t, "description": d, "progress": min(p, n), "target": n, "unlocked": p >= n,
             "hidden": h and p < n} for t, d, p, n, h in rules]


# --- account_hub.php ------------------------------------------------------------------------

def purchases(con, account_id):
    """What this stand-in sells itself: author parts and Midgard cards."""
    return [dict(r) for r in con.execute(
        "SELECT p.title AS title, ap.created_at AS at FROM author_purchases ap JOIN author_parts p ON p.id = ap.part_id"
        " WHERE ap.account_id = ? UNION ALL SELECT 'کارت ' || c.display_name, t.at FROM midgard_card_transfers t"
        " JOIN midgard_card_instances c ON c.id = t.instance_id WHERE t.to_id = ? AND t.kind = 'sale'"
        " ORDER BY at DESC", (account_id, account_id))]


def summary(con, acc):
    points, xp = totals(con, acc["id"])
    _, rank, nxt = rank_of(xp)
    return {"wallet_balance_toman": wallet_balance(con, acc["id"]), "club_points": points, "wizard_xp": xp,
            "wizard_next_xp": nxt, "wizard_rank_title": rank[1],
            "purchases_count": len(purchases(con, acc["id"])), "reading_streak_days": streak(con, acc["id"])[0]}


def section_data(con, acc, section):
    aid = acc["id"]
    if section == "purchases":
        return {"purchases": [{"title": p["title"], "purchased_at": stamp(p["at"])} for p in purchases(con, aid)]}
    if section == "wallet":
        entries = con.execute("SELECT * FROM wallet_entries WHERE account_id = ? ORDER BY id DESC", (aid,))
        return {"balance_toman": wallet_balance(con, aid),
                "wallet_entries": [{"description": e["description"], "amount_toman": e["amount_toman"],
                                    "created_at": stamp(e["created_at"])} for e in entries]}
    if section == "club":
        entries = con.execute("SELECT * FROM reward_entries WHERE account_id = ? AND points != 0 ORDER BY id DESC", (aid,))
        return {"club_points": totals(con, aid)[0],
                "point_entries": [{"reason": e["reason"], "points": e["points"],
                                   "created_at": stamp(e["created_at"])} for e in entries]}
    if section == "rank":
        xp = totals(con, aid)[1]
        level, rank, nxt = rank_of(xp)
        return {"wizard_rank_title": rank[1], "level": level, "wizard_rank_description": rank[2], "xp": xp,
                "next_rank_xp": nxt, "benefits": [{"title": b, "description": rank[1]} for b in rank[3]]}
    if section in ("missions", "challenges"):
        return {section: goals(con, acc, section[:-1])}
    if section == "streak":
        current, best = streak(con, aid)
        return {"current_days": current, "best_days": best,
                "next_milestone": next((m for m in STREAK_MILESTONES if m > current), current + 1)}
    if section == "badges":
        return {"badges": badges(con, acc)}
    if section == "rewards":
        return {"club_points": totals(con, aid)[0],
                "rewards": [dict(r) for r in con.execute("SELECT id, title, description, points_cost, stock FROM hub_rewards")],
                "redemptions": [{"title": r["title"], "points_spent": r["points_spent"], "created_at": stamp(r["created_at"]),
                                 "delivery_payload_json": r["delivery"]} for r in con.execute(
                    "SELECT * FROM hub_redemptions WHERE account_id = ? ORDER BY id DESC", (aid,))]}
    if section in ADMIN_SUMMARIES:
        allowed = section in acc["admin_sections"].replace(" ", "").split(",")
        return {"admin_allowed": allowed,
                "summary": con.execute(ADMIN_SUMMARIES[section]).fetchone()[0] if allowed else ""}
    return {}  # partner sections are forwarded to the commerce hub by the app


@route("/api/account_hub.php")
def account_hub(req):
    with db(write=False) as con:
        acc = require_session(con, req)
        return {"success": True, "summary": summary(con, acc), "data": section_data(con, acc, req.get("section"))}


# --- gamification_action.php ----------------------------------------------------------------

def goal_row(con, acc, goal_id, kind):
    g = next((g for g in goals(con, acc, kind) if g["id"] == goal_id), None)
    if g is None:
        raise ApiError(200, "این مورد پیدا نشد.")
    return g


def set_goal(con, acc, goal_id, column):
    con.execute("INSERT OR IGNORE INTO hub_goal_states (account_id, goal_id) VALUES (?, ?)", (acc["id"], goal_id))
    con.execute("UPDATE hub_goal_states SET %s = ? WHERE account_id = ? AND goal_id = ?" % column,
                (now(), acc["id"], goal_id))


def claim(con, acc, goal_id, kind):
    g = goal_row(con, acc, goal_id, kind)
    if g["status"] == "claimed":
        return fail("پاداش این مورد قبلاً دریافت شده است.")
    if g["progress"] < g["target"]:
        return fail("هنوز کامل نشده است.")
    set_goal(con, acc, goal_id, "claimed_at")
    award(con, acc["id"], g["reward_points"], g["reward_xp"], "پاداش: " + g["title"])
    return {"success": True, "message": "%d امتیاز و %d تجربه دریافت شد." % (g["reward_points"], g["reward_xp"])}


def join_challenge(con, acc, goal_id):
    if goal_row(con, acc, goal_id, "challenge")["status"] != "not_joined":
        return fail("قبلاً به این چالش پیوسته‌اید.")
    set_goal(con, acc, goal_id, "joined_at")
    return {"success": True, "message": "به چالش پیوستید."}


def leave_challenge(con, acc, goal_id):
    if goal_row(con, acc, goal_id, "challenge")["status"] in ("not_joined", "claimed"):
        return fail("امکان ترک این چالش نیست.")
    con.execute("DELETE FROM hub_goal_states WHERE account_id = ? AND goal_id = ?", (acc["id"], goal_id))
    return {"success": True, "message": "چالش را ترک کردید."}


def redeem(con, acc, reward_id):
    r = con.execute("SELECT * FROM hub_rewards WHERE id = ?", (reward_id,)).fetchone()
    if r is None:
        return fail("این جایزه پیدا نشد.")
    if r["stock"] is not None and r["stock"] <= 0:
        return fail("موجودی این جایزه تمام شده است.")
    if totals(con, acc["id"])[0] < r["points_cost"]:
        return fail("امتیاز باشگاه کافی نیست.")
    expires = (datetime.date.today() + datetime.timedelta(days=30)).isoformat()
    delivery = {"coupon": {"coupon_code": "KTB-" + secrets.token_hex(3).upper(), "discount_percent": 10,
                           "expires_at": expires},
                "freeze": {"freeze_added": 1}, "frame": {"frame_key": "gold_frame"}}[r["kind"]]
    con.execute("UPDATE hub_rewards SET stock = stock - 1 WHERE id = ? AND stock IS NOT NULL", (reward_id,))
    award(con, acc["id"], -r["points_cost"], 0, "دریافت جایزه: " + r["title"])
    con.execute("INSERT INTO hub_redemptions (account_id, reward_id, title, points_spent, delivery, created_at)"
                " VALUES (?, ?, ?, ?, ?, ?)", (acc["id"], reward_id, r["title"], r["points_cost"],
                                                json.dumps(delivery, ensure_ascii=False), now()))
    return {"success": True, "message": "جایزه ثبت شد.", "delivery": delivery}


HUB_ACTIONS = {"claim_mission": lambda con, acc, i: claim(con, acc, i, "mission"),
               "claim_challenge": lambda con, acc, i: claim(con, acc, i, "challenge"),
               "join_challenge": join_challenge, "leave_challenge": leave_challenge, "redeem_reward": redeem}


@route("/api/gamification_action.php")
def gamification_action(req):
    action = HUB_ACTIONS.get(req.get("action"))
    if action is None:
        return fail("عملیات نامعتبر است.")
    with db() as con:
        acc = require_session(con, req)
        return once(con, acc, req.get("idempotency_key"), lambda: action(con, acc, as_int(req.get("id"))))


# --- gamification_event.php -----------------------------------------------------------------

@route("/api/gamification_event.php")
def gamification_event(req):
    event, value, key = req.get("event"), as_int(req.get("value")), req.get("idempotency_key")
    if event not in ("reading_seconds", "book_finished") or not key or value <= 0:
        return fail("رویداد نامعتبر است.")
    if event == "reading_seconds" and value > 6 * 3600:
        return fail("زمان مطالعه نامعتبر است.")
    with db() as con:
        acc = require_session(con, req)
        if con.execute("SELECT 1 FROM game_events WHERE account_id = ? AND idempotency_key = ?",
                       (acc["id"], key)).fetchone():
            return {"success": True, "message": "این رویداد قبلاً ثبت شده است.", "duplicate": True}
        book_id = req.get("book_id") or None
        metadata = req.get("metadata") or {}
        con.execute("INSERT INTO game_events (account_id, event, value, book_id, metadata, idempotency_key, created_at)"
                    " VALUES (?, ?, ?, ?, ?, ?, ?)", (acc["id"], event, value, as_int(book_id) if book_id else None,
                                                      json.dumps(metadata, ensure_ascii=False), key, now()))
        xp, points = (value // 60, 0) if event == "reading_seconds" else (50, 20)
        if xp or points:
            award(con, acc["id"], points, xp, "مطالعه" if event == "reading_seconds" else "پایان کتاب")
    return {"success": True, "message": "فعالیت ثبت شد.", "xp_awarded": xp, "points_awarded": points}
