"""Stand-in for the app's backend, for local runs and tests: the Midgard card centre and market.

The first commit names no URL for it; its callers (midgard/cards: LoadSectionResult,
LoadHistoryResult, VerifyResult, CardGrowthSaleDialog, CardMarketBrowserActivity*) only show
`request(action, payload)`. It sits beside the other Midgard endpoints:
    POST https://app-backend.example/api/midgard_cards_api.php
    form fields (or a JSON object body): action, phone, session_token, device_id + the payload's
    keys at top level. verify needs no session; every other action does.
Replies: {success, message, wallet_balance_toman, data{...}}, growth_sale_quote adds quote{...}.

Actions: mine, market (feed all|store|users, page from 0, limit, query), verify (query = serial,
authenticity code or QR payload), history (instance_id), growth_rules, list_for_sale
(instance_id, price_toman, idempotency_key), growth_sale_quote (instance_id, bonus_share_bps),
list_with_growth (+ quote_hash, idempotency_key), purchase (listing_id or instance_id,
idempotency_key), cancel_listing (instance_id).

Growth: a card earns a bonus of GROWTH_BPS_PER_DAY of its principal per day held, up to
GROWTH_CAP_BPS. A growth sale puts bonus_share_bps of the earned bonus on the price (the premium);
the rest of the bonus goes with the card to the buyer. Fee is FEE_BPS of the price.

Purchase is billing: it is paid from the wallet only (account.wallet_entries), which is empty
unless a test inserts funds; a sale between users credits the seller's net. A card bought from
the store is minted again (new serial), so the store's six cards never run out.
"""

import hashlib
import math
import secrets

from server import db, now, require_session, route

from .account import as_int, fail, once, pay_from_wallet, stamp, wallet_balance, wallet_move

SCHEMA = """
-- One physical card: card_id is MidgardCardCatalog's id. owner_id NULL means the store owns it.
-- principal_toman is the card's base value; acquired_price_toman what its owner paid (NULL when
-- unknown); growth counts from acquired_at.
CREATE TABLE IF NOT EXISTS midgard_card_instances (
    id                   INTEGER PRIMARY KEY,
    card_id              TEXT NOT NULL,
    display_name         TEXT NOT NULL,
    level                INTEGER NOT NULL,
    serial_number        TEXT NOT NULL UNIQUE,
    authenticity_code    TEXT NOT NULL UNIQUE,
    owner_id             INTEGER REFERENCES accounts(id),
    principal_toman      INTEGER NOT NULL,
    bonus_toman          INTEGER NOT NULL DEFAULT 0,   -- bonus carried over from the last sale
    acquired_price_toman INTEGER,
    acquired_at          INTEGER NOT NULL
);
-- Open listings (one per card); bonus_share_bps NULL for a plain sale.
CREATE TABLE IF NOT EXISTS midgard_card_listings (
    instance_id     INTEGER PRIMARY KEY REFERENCES midgard_card_instances(id),
    seller_id       INTEGER REFERENCES accounts(id),
    price_toman     INTEGER NOT NULL,
    bonus_share_bps INTEGER,
    buyer_bonus_toman INTEGER NOT NULL DEFAULT 0,
    created_at      INTEGER NOT NULL
);
-- Ownership history: kind mint | sale; from_id/to_id NULL is the store.
CREATE TABLE IF NOT EXISTS midgard_card_transfers (
    id          INTEGER PRIMARY KEY,
    instance_id INTEGER NOT NULL REFERENCES midgard_card_instances(id),
    from_id     INTEGER,
    to_id       INTEGER,
    kind        TEXT NOT NULL,
    price_toman INTEGER,
    at          INTEGER NOT NULL
);
INSERT OR IGNORE INTO midgard_card_instances VALUES
 (1, 'tina', 'تینا', 1, 'MG-0001', 'AUTH-7Q2K-0001', NULL, 20000, 0, NULL, 0),
 (2, 'sara', 'سارا', 1, 'MG-0002', 'AUTH-3M8D-0002', NULL, 20000, 0, NULL, 0),
 (3, 'kadus', 'کادوس', 2, 'MG-0003', 'AUTH-9X4C-0003', NULL, 35000, 0, NULL, 0),
 (4, 'qatmir', 'قطمیر', 3, 'MG-0004', 'AUTH-5T1B-0004', NULL, 60000, 0, NULL, 0),
 (5, 'artus', 'آرتوس', 4, 'MG-0005', 'AUTH-2H7N-0005', NULL, 90000, 0, NULL, 0),
 (6, 'fetres', 'فترس', 5, 'MG-0006', 'AUTH-8P6V-0006', NULL, 150000, 0, NULL, 0);
INSERT OR IGNORE INTO midgard_card_listings
 SELECT id, NULL, principal_toman, NULL, 0, 0 FROM midgard_card_instances WHERE owner_id IS NULL;
INSERT OR IGNORE INTO midgard_card_transfers SELECT id, id, NULL, NULL, 'mint', NULL, 0 FROM midgard_card_instances;
"""

MINIMUM_LISTING_TOMAN = 1000
GROWTH_BPS_PER_DAY = 20
GROWTH_CAP_BPS = 3000
PURCHASE_LIMIT_BPS = 3000   # share of one purchase a carried bonus may pay
FEE_BPS = 500


def card_json(con, c, acc):
    listing = con.execute("SELECT * FROM midgard_card_listings WHERE instance_id = ?", (c["id"],)).fetchone()
    item = {k: c[k] for k in ("card_id", "display_name", "level", "serial_number", "authenticity_code",
                              "principal_toman", "acquired_price_toman")}
    item.update(instance_id=c["id"], id=c["id"], earned_bonus_toman=earned(c), acquired_at=stamp(c["acquired_at"]),
                signed_qr_payload="MIDGARD:%s:%s" % (c["serial_number"], c["authenticity_code"]),
                owner="store" if c["owner_id"] is None else "user",
                own=acc is not None and c["owner_id"] == acc["id"], listed=listing is not None)
    if listing:
        item.update(listing_id=c["id"], price_toman=listing["price_toman"], seller="store" if listing["seller_id"] is None
                    else "user", bonus_share_bps=listing["bonus_share_bps"],
                    growth_terms=None if listing["bonus_share_bps"] is None else {
                        "principal_toman": c["principal_toman"], "bonus_toman": listing["buyer_bonus_toman"],
                        "buyer_saving_max_toman": max(0, listing["buyer_bonus_toman"] - (listing["price_toman"] - c["principal_toman"])),
                        "full_bonus_minimum_purchase_toman": math.ceil(listing["buyer_bonus_toman"] * 10000 / PURCHASE_LIMIT_BPS),
                        "purchase_limit_bps": PURCHASE_LIMIT_BPS})
    return item


def earned(c):
    """Carried bonus plus growth since acquired, capped (the store's own cards do not grow)."""
    if c["owner_id"] is None:
        return c["bonus_toman"]
    days = (now() - c["acquired_at"]) // 86400
    return min(c["bonus_toman"] + c["principal_toman"] * GROWTH_BPS_PER_DAY * days // 10000,
               c["principal_toman"] * GROWTH_CAP_BPS // 10000)


def reply(con, acc, **extra):
    return dict(success=True, wallet_balance_toman=wallet_balance(con, acc["id"]) if acc else 0, **extra)


def owned(con, acc, req):
    """(card, None) when acc owns instance_id, else (None, reason)."""
    c = con.execute("SELECT * FROM midgard_card_instances WHERE id = ?", (as_int(req.get("instance_id")),)).fetchone()
    if c is None or c["owner_id"] != acc["id"]:
        return None, "این کارت در کارت‌های تو نیست."
    return c, None


def a_mine(con, acc, req):
    rows = con.execute("SELECT * FROM midgard_card_instances WHERE owner_id = ? ORDER BY acquired_at DESC", (acc["id"],))
    return reply(con, acc, data={"items": [card_json(con, c, acc) for c in rows]})


def a_market(con, acc, req):
    feed, query = req.get("feed") or "all", "%" + req.get("query") + "%"
    page, limit = max(0, as_int(req.get("page"))), min(100, max(1, as_int(req.get("limit"), 24)))
    seller = {"store": " AND l.seller_id IS NULL", "users": " AND l.seller_id IS NOT NULL"}.get(feed, "")
    rows = con.execute("SELECT c.* FROM midgard_card_listings l JOIN midgard_card_instances c ON c.id = l.instance_id"
                       " WHERE (c.display_name LIKE ? OR c.card_id LIKE ? OR c.serial_number LIKE ?)" + seller +
                       " ORDER BY l.created_at DESC, c.id LIMIT ? OFFSET ?",
                       (query, query, query, limit + 1, page * limit)).fetchall()
    return reply(con, acc, data={"items": [card_json(con, c, acc) for c in rows[:limit]], "has_more": len(rows) > limit,
                                 "minimum_listing_price_toman": MINIMUM_LISTING_TOMAN, "page": page})


def a_verify(con, acc, req):
    q = req.get("query").strip().upper()
    c = con.execute("SELECT * FROM midgard_card_instances WHERE UPPER(serial_number) = ? OR UPPER(authenticity_code) = ?"
                    " OR 'MIDGARD:' || UPPER(serial_number) || ':' || UPPER(authenticity_code) = ?", (q, q, q)).fetchone()
    if c is None:
        return dict(success=True, message="کارتی با این مشخصات ثبت نشده است.", data={"valid": False})
    return dict(reply(con, acc), message="کارت اصل است.", data={"valid": True, "card": card_json(con, c, acc)})


def a_history(con, acc, req):
    c = con.execute("SELECT * FROM midgard_card_instances WHERE id = ?", (as_int(req.get("instance_id")),)).fetchone()
    if c is None:
        return fail("این کارت پیدا نشد.")
    rows = con.execute("SELECT t.*, f.name AS from_name, o.name AS to_name FROM midgard_card_transfers t"
                       " LEFT JOIN accounts f ON f.id = t.from_id LEFT JOIN accounts o ON o.id = t.to_id"
                       " WHERE t.instance_id = ? ORDER BY t.id", (c["id"],))
    return reply(con, acc, data={"card": card_json(con, c, acc), "items": [
        {"kind": t["kind"], "from": (t["from_name"] or "کاربر") if t["from_id"] else "فروشگاه",
         "to": (t["to_name"] or "کاربر") if t["to_id"] else "فروشگاه",
         "price_toman": t["price_toman"], "at": stamp(t["at"])} for t in rows]})


def a_growth_rules(con, acc, req):
    return reply(con, acc, data={"growth_bps_per_day": GROWTH_BPS_PER_DAY, "growth_cap_bps": GROWTH_CAP_BPS,
                                 "purchase_limit_bps": PURCHASE_LIMIT_BPS, "fee_bps": FEE_BPS,
                                 "minimum_listing_price_toman": MINIMUM_LISTING_TOMAN,
                                 "rules": ["پاداش کارت روزانه %s٪ ارزش مبنا رشد می‌کند تا سقف %s٪."
                                           % (GROWTH_BPS_PER_DAY / 100, GROWTH_CAP_BPS / 100),
                                           "کارمزد فروش %s٪ قیمت است." % (FEE_BPS / 100)]})


def listable(con, c):
    if c["id"] and con.execute("SELECT 1 FROM midgard_card_listings WHERE instance_id = ?", (c["id"],)).fetchone():
        return "این کارت از قبل برای فروش ثبت شده است."
    return None


def quote(c, share):
    bonus = earned(c)
    premium = bonus * share // 10000
    price = c["principal_toman"] + premium
    fee = price * FEE_BPS // 10000
    net = price - fee
    paid = c["acquired_price_toman"]
    profit = None if paid is None else net - paid
    buyer_bonus = bonus - premium
    reason = ("هنوز پاداشی روی این کارت جمع نشده است؛ فروش ساده را انتخاب کن." if bonus == 0 else
              "با این سهم پس از کارمزد زیان می‌کنی." if profit is not None and profit < 0 else "")
    need = None
    if paid is not None and bonus:
        need = math.ceil(max(0, paid * 10000 / (10000 - FEE_BPS) - c["principal_toman"]) * 10000 / bonus)
    q = {"principal_toman": c["principal_toman"], "earned_bonus_toman": bonus, "premium_toman": premium,
         "price_toman": price, "fee_toman": fee, "seller_net_toman": net, "seller_profit_toman": profit,
         "buyer_bonus_toman": buyer_bonus, "buyer_saving_max_toman": max(0, buyer_bonus - premium),
         "full_bonus_minimum_purchase_toman": math.ceil(buyer_bonus * 10000 / PURCHASE_LIMIT_BPS),
         "can_list": not reason, "unavailable_reason": reason, "bonus_share_bps": share,
         "minimum_share_bps_for_profit": need if need is not None and need <= 9900 else None}
    q["quote_hash"] = hashlib.sha256(repr(sorted(q.items()) + [c["id"], now() // 86400]).encode()).hexdigest()
    return q


def share_of(req):
    share = as_int(req.get("bonus_share_bps"), -1)
    return share if 0 <= share <= 9900 else None


def a_growth_quote(con, acc, req):
    c, reason = owned(con, acc, req)
    share = share_of(req)
    if reason or share is None:
        return fail(reason or "سهم پاداش باید بین صفر تا ۹۹ درصد باشد.")
    q = quote(c, share)
    taken = listable(con, c)
    if taken:
        q.update(can_list=False, unavailable_reason=taken)
    return reply(con, acc, quote=q)


def list_card(con, acc, c, price, share, buyer_bonus):
    con.execute("INSERT INTO midgard_card_listings VALUES (?, ?, ?, ?, ?, ?)", (c["id"], acc["id"], price, share, buyer_bonus, now()))
    return reply(con, acc, message="کارت برای فروش ثبت شد.", data={"card": card_json(con, c, acc)})


def a_list_for_sale(con, acc, req):
    def make():
        c, reason = owned(con, acc, req)
        price = as_int(req.get("price_toman"))
        reason = reason or listable(con, c) or (price < MINIMUM_LISTING_TOMAN and
                                                "کمترین قیمت آگهی %d تومان است." % MINIMUM_LISTING_TOMAN)
        return fail(reason) if reason else list_card(con, acc, c, price, None, 0)
    return once(con, acc, req.get("idempotency_key"), make)


def a_list_with_growth(con, acc, req):
    def make():
        c, reason = owned(con, acc, req)
        share = share_of(req)
        if reason or share is None:
            return fail(reason or "سهم پاداش نامعتبر است.")
        q = quote(c, share)
        if q["quote_hash"] != req.get("quote_hash"):
            return fail("محاسبه کهنه شده است؛ دوباره محاسبه کن.")
        reason = listable(con, c) or q["unavailable_reason"]
        return fail(reason) if reason else list_card(con, acc, c, q["price_toman"], share, q["buyer_bonus_toman"])
    return once(con, acc, req.get("idempotency_key"), make)


def a_cancel_listing(con, acc, req):
    c, reason = owned(con, acc, req)
    if reason:
        return fail(reason)
    con.execute("DELETE FROM midgard_card_listings WHERE instance_id = ?", (c["id"],))
    return reply(con, acc, message="آگهی لغو شد.", data={"card": card_json(con, c, acc)})


def a_purchase(con, acc, req):
    def make():
        lid = as_int(req.get("listing_id") or req.get("instance_id"))
        row = con.execute("SELECT l.*, c.display_name FROM midgard_card_listings l JOIN midgard_card_instances c"
                          " ON c.id = l.instance_id WHERE l.instance_id = ?", (lid,)).fetchone()
        if row is None:
            return fail("این آگهی دیگر در دسترس نیست.")
        if row["seller_id"] == acc["id"]:
            return fail("این کارت خودت است.")
        reason = pay_from_wallet(con, acc["id"], row["price_toman"], "خرید کارت " + row["display_name"])
        if reason:
            return fail(reason)
        if row["seller_id"] is not None:
            wallet_move(con, row["seller_id"], row["price_toman"] * (10000 - FEE_BPS) // 10000, "فروش کارت " + row["display_name"])
        con.execute("DELETE FROM midgard_card_listings WHERE instance_id = ?", (lid,))
        con.execute("UPDATE midgard_card_instances SET owner_id = ?, acquired_price_toman = ?, acquired_at = ?,"
                    " bonus_toman = ? WHERE id = ?", (acc["id"], row["price_toman"], now(), row["buyer_bonus_toman"], lid))
        con.execute("INSERT INTO midgard_card_transfers (instance_id, from_id, to_id, kind, price_toman, at)"
                    " VALUES (?, ?, ?, 'sale', ?, ?)", (lid, row["seller_id"], acc["id"], row["price_toman"], now()))
        c = con.execute("SELECT * FROM midgard_card_instances WHERE id = ?", (lid,)).fetchone()
        if row["seller_id"] is None:
            restock(con, c)
        return reply(con, acc, message="کارت خریداری شد.", data={"card": card_json(con, c, acc)})
    return once(con, acc, req.get("idempotency_key"), make)


def restock(con, sold):
    """The store sells editions: a sold store card is minted again under a new serial and listed."""
    new_id = con.execute("SELECT MAX(id) + 1 FROM midgard_card_instances").fetchone()[0]
    con.execute("INSERT INTO midgard_card_instances VALUES (?, ?, ?, ?, ?, ?, NULL, ?, 0, NULL, ?)",
                (new_id, sold["card_id"], sold["display_name"], sold["level"], "MG-%04d" % new_id,
                 "AUTH-%s-%04d" % (secrets.token_hex(2).upper(), new_id), sold["principal_toman"], now()))
    con.execute("INSERT INTO midgard_card_listings VALUES (?, NULL, ?, NULL, 0, ?)", (new_id, sold["principal_toman"], now()))
    con.execute("INSERT INTO midgard_card_transfers (instance_id, from_id, to_id, kind, price_toman, at)"
                " VALUES (?, NULL, NULL, 'mint', NULL, ?)", (new_id, now()))


ACTIONS = {"mine": a_mine, "market": a_market, "history": a_history, "growth_rules": a_growth_rules,
           "growth_sale_quote": a_growth_quote, "list_for_sale": a_list_for_sale, "list_with_growth": a_list_with_growth,
           "cancel_listing": a_cancel_listing, "purchase": a_purchase}


@route("/api/midgard_cards_api.php")
def midgard_cards_api(req):
    name = req.get("action")
    if name == "verify":
        with db(write=False) as con:
            return a_verify(con, require_session(con, req) if req.get("session_token") else None, req)
    action = ACTIONS.get(name)
    if action is None:
        return fail("درخواست نامعتبر است.")
    with db() as con:
        return action(con, require_session(con, req), req)
