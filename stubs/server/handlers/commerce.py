"""Stand-in for the app's backend, for local runs and tests: purchases, payments, printed copies,
gifts, reward coupons, wallet, the owned library, the commerce hub (commerce_api.php: the
hub's modes orders | gifts | partner are its actions) and the character-card checkout
(commerce_api.php action card_checkout, paid from the wallet like any card purchase).

Callers: catalogs/PublicationDetailFragment, catalogs/payment/ (PaymentCheckoutActivity,
PaymentWebViewActivity, WalletTopUpActivity), purchase/ (PhysicalOrderActivity,
DigitalPurchaseActivity), commerce/ (CommerceClient, GiftActivity), bookshelf/BookshelfViewModel.

Billing is a stand-in that never takes money: initiate_payment.php opens a `transactions` row
(status pending) and points at a gateway page on this server that has no pay button, so every
checkout stays unpaid. Only test code marks one paid, in SQLite:
    UPDATE transactions SET status = 'paid' WHERE id_get = '<id_get from initiate_payment>'
A trigger (transaction_paid, in SCHEMA) applies it at once: the book becomes owned (digital),
the gift claimable (gift), the order paid (physical), the wallet credited (wallet), the coupon
used.
"""

import re
import secrets
from html import escape

from server import ApiError, Reply, db, now, require_session, route
from .account import pay_from_wallet
from .catalog import account_by_phone, book_by_id, books, coming_soon, cover_url, fail, is_audio

SCHEMA = """
-- Payments. id_get is the invoice id the app carries (16 hex chars). order_type digital | gift |
-- physical | wallet; book_id is set for digital and gift, order_id for physical.
-- status: pending (as made) | paid (set only by tests) | failed. settled_at is set by the
-- trigger below when the row turns paid.
CREATE TABLE IF NOT EXISTS transactions (
    id           INTEGER PRIMARY KEY,
    id_get       TEXT NOT NULL UNIQUE,
    account_id   INTEGER NOT NULL REFERENCES accounts(id),
    order_type   TEXT NOT NULL,
    book_id      INTEGER,
    order_id     INTEGER,
    amount_rial  INTEGER NOT NULL,
    coupon_code  TEXT NOT NULL DEFAULT '',
    status       TEXT NOT NULL DEFAULT 'pending',
    created_at   INTEGER NOT NULL,
    settled_at   INTEGER
);

-- Books an account owns. source: purchase | gift.
CREATE TABLE IF NOT EXISTS owned_books (
    account_id     INTEGER NOT NULL REFERENCES accounts(id),
    book_id        INTEGER NOT NULL,
    source         TEXT NOT NULL,
    transaction_id INTEGER,
    acquired_at    INTEGER NOT NULL,
    PRIMARY KEY (account_id, book_id)
);

-- Reward coupons, single use. account_id / book_id NULL mean any account / any book.
CREATE TABLE IF NOT EXISTS coupons (
    code       TEXT PRIMARY KEY,
    percent    INTEGER NOT NULL,
    account_id INTEGER,
    book_id    INTEGER,
    expires_at INTEGER,
    used_at    INTEGER
);

-- Printed editions a book offers; stock drops when an order is paid.
CREATE TABLE IF NOT EXISTS print_variants (
    book_id     INTEGER NOT NULL,
    code        TEXT NOT NULL,
    label       TEXT NOT NULL,
    price_toman INTEGER NOT NULL,
    stock       INTEGER NOT NULL,
    PRIMARY KEY (book_id, code)
);

-- Printed-copy orders. status: pending_payment | paid | shipped | delivered.
CREATE TABLE IF NOT EXISTS orders (
    id                    INTEGER PRIMARY KEY,
    account_id            INTEGER NOT NULL REFERENCES accounts(id),
    book_id               INTEGER NOT NULL,
    variant_code          TEXT NOT NULL,
    quantity              INTEGER NOT NULL,
    is_wholesale          INTEGER NOT NULL DEFAULT 0,
    signed_copy           INTEGER NOT NULL DEFAULT 0,
    recipient_name        TEXT NOT NULL,
    recipient_phone       TEXT NOT NULL,
    province              TEXT NOT NULL,
    city                  TEXT NOT NULL,
    address               TEXT NOT NULL,
    postal_code           TEXT NOT NULL,
    shop_name             TEXT NOT NULL DEFAULT '',
    business_id           TEXT NOT NULL DEFAULT '',
    note                  TEXT NOT NULL DEFAULT '',
    original_amount_toman INTEGER NOT NULL,
    final_amount_toman    INTEGER NOT NULL,
    status                TEXT NOT NULL DEFAULT 'pending_payment',
    created_at            INTEGER NOT NULL
);

-- Gifts: made with their gift transaction, claimable once it is paid. token is 64 hex chars
-- (https://bookshop.example/gifts/<token>, ketabestan://gift/<token>).
CREATE TABLE IF NOT EXISTS gifts (
    token          TEXT PRIMARY KEY,
    transaction_id INTEGER NOT NULL UNIQUE REFERENCES transactions(id),
    sender_id      INTEGER NOT NULL REFERENCES accounts(id),
    book_id        INTEGER NOT NULL,
    message        TEXT NOT NULL DEFAULT '',
    claimed_by     INTEGER,
    claimed_at     INTEGER
);

-- What a payment does, the moment its status becomes paid (also by a test's UPDATE): the book
-- is owned (digital), the order paid and its stock taken (physical, once per order), the wallet
-- credited (wallet), the coupon used. A gift needs nothing: gift.php and claim_gift check the
-- status.
CREATE TRIGGER IF NOT EXISTS transaction_paid AFTER UPDATE OF status ON transactions
WHEN NEW.status = 'paid' AND OLD.status != 'paid' AND NEW.settled_at IS NULL BEGIN
    INSERT OR IGNORE INTO owned_books SELECT NEW.account_id, NEW.book_id, 'purchase', NEW.id,
        CAST(strftime('%s', 'now') AS INTEGER) WHERE NEW.order_type = 'digital';
    UPDATE print_variants SET stock = MAX(stock - (SELECT quantity FROM orders WHERE id = NEW.order_id), 0)
        WHERE (book_id, code) = (SELECT book_id, variant_code FROM orders
                                 WHERE id = NEW.order_id AND status = 'pending_payment');
    UPDATE orders SET status = 'paid' WHERE id = NEW.order_id AND status = 'pending_payment';
    INSERT INTO wallet_entries (account_id, amount_toman, description, kind, transaction_id, created_at)
        SELECT NEW.account_id, NEW.amount_rial / 10, 'شارژ کیف پول', 'topup', NEW.id, CAST(strftime('%s', 'now') AS INTEGER)
        WHERE NEW.order_type = 'wallet';
    UPDATE coupons SET used_at = CAST(strftime('%s', 'now') AS INTEGER) WHERE code = NEW.coupon_code;
    UPDATE transactions SET settled_at = CAST(strftime('%s', 'now') AS INTEGER) WHERE id = NEW.id;
END;

INSERT OR IGNORE INTO coupons (code, percent, book_id) VALUES ('KC-NOWRUZ-1403', 20, NULL), ('SG0A1B2C3D', 10, 1);
INSERT OR IGNORE INTO print_variants VALUES
    (1, 'paper', 'جلد شومیز', 180000, 12), (1, 'hard', 'جلد سخت', 240000, 0), (4, 'paper', 'جلد شومیز', 95000, 5);
"""

MIN_RIAL = 5000
WHOLESALE = {"enabled": True, "min_quantity": 10, "discount_percent": 15.0}
GATEWAY = "https://shop.example/gateway/"
VERIFY = "https://shop.example/api/verify_payment.php?id="
PHONE = re.compile(r"^09\d{9}$")


def gift_url(token):
    return "https://bookshop.example/gifts/" + token


def owns(con, account_id, book):
    """Free books belong to everyone once released; others by purchase or gift."""
    if book["price_toman"] == 0 and not coming_soon(book):
        return True
    return con.execute("SELECT 1 FROM owned_books WHERE account_id = ? AND book_id = ?",
                       (account_id, book["id"])).fetchone() is not None


def quote_for(con, acc, book, code):
    """(quote, None) for a coupon good for this account and book, else (None, reason)."""
    c = con.execute("SELECT * FROM coupons WHERE code = ?", (code.upper(),)).fetchone()
    if c is None or (c["account_id"] not in (None, acc["id"])):
        return None, "کد تخفیف معتبر نیست."
    if c["used_at"] or (c["expires_at"] and c["expires_at"] < now()):
        return None, "این کد قبلاً استفاده شده یا منقضی شده است."
    if c["book_id"] not in (None, book["id"]):
        return None, "این کد برای این کتاب نیست."
    discount = book["price_toman"] * c["percent"] // 100
    return dict(original_toman=book["price_toman"], discount_toman=discount,
                final_toman=book["price_toman"] - discount), None


def sale_book(con, acc, book_id):
    """(book, None) when this book can be paid for now, else (None, reason)."""
    book = book_by_id(con, book_id)
    if book is None or book["price_toman"] <= 0:
        return None, "این کتاب برای فروش نیست."
    if coming_soon(book) and not book["preorder"]:
        return None, "این کتاب هنوز منتشر نشده است."
    return book, None


# --- purchase state -------------------------------------------------------------------------

@route("/api/check_purchase.php")
def check_purchase(req):
    """By phone alone, as the app sends it."""
    with db() as con:
        book = book_by_id(con, req.get("book_id"))
        if book is None:
            return fail("کتاب پیدا نشد.", purchased=False)
        acc = account_by_phone(con, req.get("phone"))
        owned = acc is not None and owns(con, acc["id"], book)
        soon = coming_soon(book)
        return dict(success=True, purchased=owned and not soon, owned=owned, is_coming_soon=soon,
                    preorder_enabled=bool(book["preorder"]), staff_test=False, release_at=book["release_at"])


@route("/api/purchase.php")
def purchase(req):
    """Records a purchase only when a paid transaction backs it (id_get, or any for the book)."""
    with db() as con:
        acc, book = account_by_phone(con, req.get("phone")), book_by_id(con, req.get("book_id"))
        if acc is None or book is None:
            return fail("حساب یا کتاب پیدا نشد.")
        paid = con.execute(
            "SELECT id FROM transactions WHERE account_id = ? AND book_id = ? AND order_type = 'digital'"
            " AND status = 'paid' AND (? = '' OR id_get = ?)",
            (acc["id"], book["id"], req.get("id_get"), req.get("id_get"))).fetchone()
        if paid is None and not owns(con, acc["id"], book):
            return fail("پرداختی برای این کتاب ثبت نشده است.")
        return {"success": True, "message": "کتاب به کتابخانهٔ شما افزوده شد."}


@route("/api/owned_library.php")
def owned_library(req):
    with db() as con:
        acc = require_session(con, req)
        rows = books(con, "b.id IN (SELECT book_id FROM owned_books WHERE account_id = ?)", (acc["id"],))
    return {"success": True, "books": [
        dict(id=b["id"], reference=str(b["id"]), aliases=[str(b["id"]), "urn:ketabestan:book:%d" % b["id"]],
             title=b["title"], author=b["author"], cover=cover_url(b), format="audio" if is_audio(b) else "text",
             available=not coming_soon(b)) for b in rows]}


@route("/api/reward_coupon.php")
def reward_coupon(req):
    with db() as con:
        acc = require_session(con, req)
        book, reason = sale_book(con, acc, req.get("book_id"))
        quote, reason = quote_for(con, acc, book, req.get("coupon_code")) if book else (None, reason)
    if reason:
        return fail(reason)
    return {"success": True, "message": "کد تخفیف اعمال شد.", "quote": quote}


# --- payment --------------------------------------------------------------------------------

class Refused(Exception):
    """A request the shop turns down: success false with the reason (status 0 for a checkout)."""


def expected_toman(con, acc, req, order_type):
    """(price in toman, book id, order id) this checkout must pay, or raises with the reason."""
    if order_type == "wallet":
        toman = int(req.get("amount")) // 10 if req.get("amount").isdigit() else 0
        if not 10000 <= toman <= 100000000:
            raise Refused("مبلغ شارژ باید بین ۱۰ هزار تا ۱۰۰ میلیون تومان باشد.")
        return toman, None, None
    if order_type == "physical":
        o = con.execute("SELECT * FROM orders WHERE id = ? AND account_id = ?", (req.get("order_ref"), acc["id"])).fetchone()
        if o is None or o["status"] != "pending_payment":
            raise Refused("این سفارش پیدا نشد یا پرداخت شده است.")
        return o["final_amount_toman"], None, o["id"]
    book, reason = sale_book(con, acc, req.get("book_id"))
    if reason:
        raise Refused(reason)
    if order_type == "digital" and owns(con, acc["id"], book):
        raise Refused("این کتاب را قبلاً خریده‌اید.")
    toman = book["price_toman"]
    if req.get("coupon_code"):
        quote, reason = quote_for(con, acc, book, req.get("coupon_code"))
        if reason:
            raise Refused(reason)
        toman = quote["final_toman"]
    return toman, book["id"], None


@route("/api/initiate_payment.php")
def initiate_payment(req):
    """status 1 with the gateway; never 2 (no coupon here covers a whole price)."""
    order_type = req.get("order_type") or "digital"
    if order_type not in ("digital", "gift", "physical", "wallet"):
        return fail("نوع سفارش معتبر نیست.")
    with db() as con:
        acc = require_session(con, req, "mobile")
        try:
            toman, book_id, order_id = expected_toman(con, acc, req, order_type)
        except Refused as e:
            return fail(str(e), status=0)
        if req.get("amount") != str(toman * 10) or toman * 10 < MIN_RIAL:
            return fail("مبلغ پرداخت با قیمت سفارش یکی نیست.")
        id_get = secrets.token_hex(8)
        cur = con.execute("INSERT INTO transactions (id_get, account_id, order_type, book_id, order_id, amount_rial,"
                          " coupon_code, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                          (id_get, acc["id"], order_type, book_id, order_id, toman * 10,
                           req.get("coupon_code").upper(), now()))
        if order_type == "gift":
            con.execute("INSERT INTO gifts (token, transaction_id, sender_id, book_id, message) VALUES (?, ?, ?, ?, ?)",
                        (secrets.token_hex(32), cur.lastrowid, acc["id"], book_id, req.get("gift_message")[:500]))
    return {"success": True, "status": 1, "payment_url": GATEWAY + id_get, "id_get": id_get,
            "message": "به درگاه پرداخت می‌روید."}


def page(title, body):
    html = ('<!doctype html><html lang="fa" dir="rtl"><head><meta charset="utf-8"><meta name="viewport" '
            'content="width=device-width"><title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (title, title, body))
    return Reply(html.encode("utf-8"), content_type="text/html; charset=utf-8")


def transaction(con, id_get):
    return con.execute("SELECT * FROM transactions WHERE id_get = ?", (id_get,)).fetchone()


@route("/gateway/")
def gateway(req):
    """The stand-in bank page: it takes no payment and only leads back to the shop."""
    id_get = req.path.rsplit("/", 1)[-1]
    with db(write=False) as con:
        t = transaction(con, id_get)
    if t is None:
        raise ApiError(404, "این پرداخت پیدا نشد.")
    return page("درگاه پرداخت آزمایشی", "<p>مبلغ: %d ریال</p><p>این درگاه آزمایشی است و پولی دریافت نمی‌کند.</p>"
                '<p><a href="%s%s">بازگشت به فروشگاه</a></p>' % (t["amount_rial"], VERIFY, id_get))


@route("/api/verify_payment.php")
def verify_payment(req):
    with db() as con:
        t = transaction(con, req.get("id"))
    if t is None:
        return page("پرداخت پیدا نشد", "")
    paid = t["status"] == "paid"
    return page("پرداخت موفق" if paid else "پرداخت انجام نشد",
                "<p>شمارهٔ پیگیری: %s</p><p>%s</p>"
                % (t["id_get"], "سفارش شما ثبت شد." if paid else "مبلغی پرداخت نشده است."))


@route("/api/get_transaction_status.php")
def get_transaction_status(req):
    with db() as con:
        acc = require_session(con, req)
        t = transaction(con, req.get("id"))
        if t is None or t["account_id"] != acc["id"]:
            return dict(fail("این پرداخت پیدا نشد."), status=False, trx_result=-1)
        if t["status"] != "paid":
            return dict(fail("پرداخت انجام نشده است."), status=False, trx_result=0, order_type=t["order_type"])
        out = dict(success=True, status=True, trx_result=1, order_type=t["order_type"], message="پرداخت تأیید شد.")
        gift = con.execute("SELECT token FROM gifts WHERE transaction_id = ?", (t["id"],)).fetchone()
        if gift:
            out["gift"] = {"gift_url": gift_url(gift["token"]), "app_url": "ketabestan://gift/" + gift["token"]}
        return out


# --- printed copies -------------------------------------------------------------------------

def print_offer(con, book):
    variants = [dict(code=v["code"], label=v["label"], price_toman=v["price_toman"], stock=v["stock"],
                     available=v["stock"] > 0)
                for v in con.execute("SELECT * FROM print_variants WHERE book_id = ? ORDER BY price_toman", (book["id"],))]
    stocked = [v for v in variants if v["available"]]
    return dict(success=True, configured=True, enabled=bool(variants), available=bool(stocked),
                lowest_price_toman=min((v["price_toman"] for v in stocked), default=0),
                total_stock=sum(v["stock"] for v in variants), show_stock=True, variants=variants,
                book=dict(id=book["id"], title=book["title"], cover_url=cover_url(book)),
                note="ارسال با پست پیشتاز، ۳ تا ۵ روز کاری.", wholesale=WHOLESALE,
                signed_copy_enabled=book["id"] == 1,
                message="" if variants else "نسخهٔ چاپی این کتاب عرضه نمی‌شود.")


@route("/api/submit_order.php")
def submit_order(req):
    """GET: the printed offer of a book; POST: a new order awaiting payment."""
    with db() as con:
        book = book_by_id(con, req.get("book_id"))
        if book is None:
            return fail("کتاب پیدا نشد.")
        if req.method != "POST":
            return print_offer(con, book)
        acc = require_session(con, req, "account_phone")
        v = con.execute("SELECT * FROM print_variants WHERE book_id = ? AND code = ?",
                        (book["id"], req.get("variant_code"))).fetchone()
        qty = int(req.get("quantity")) if req.get("quantity").isdigit() else 0
        wholesale = req.get("is_wholesale") == "1"
        fields = {k: req.get(k) for k in ("recipient_name", "recipient_phone", "province", "city", "address",
                                           "postal_code", "shop_name", "business_id", "note")}
        if v is None or v["stock"] <= 0:
            return fail("این نسخهٔ چاپی موجود نیست.")
        if not 1 <= qty <= v["stock"]:
            return fail("تعداد سفارش بیش از موجودی است.")
        if len(fields["recipient_name"]) < 2 or not PHONE.match(fields["recipient_phone"]) \
                or not re.match(r"^\d{10}$", fields["postal_code"]) or len(fields["address"]) < 10 \
                or not fields["province"] or not fields["city"]:
            return fail("نشانی و مشخصات گیرنده را کامل و درست وارد کنید.")
        if wholesale and (qty < WHOLESALE["min_quantity"] or not fields["shop_name"]):
            return fail("خرید عمده دست‌کم %d نسخه و نام فروشگاه می‌خواهد." % WHOLESALE["min_quantity"])
        original = v["price_toman"] * qty
        final = original - (int(original * WHOLESALE["discount_percent"] / 100) if wholesale else 0)
        cur = con.execute(
            "INSERT INTO orders (account_id, book_id, variant_code, quantity, is_wholesale, signed_copy, recipient_name,"
            " recipient_phone, province, city, address, postal_code, shop_name, business_id, note,"
            " original_amount_toman, final_amount_toman, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            (acc["id"], book["id"], v["code"], qty, int(wholesale), int(req.get("signed_copy") == "1"),
             *fields.values(), original, final, now()))
    return dict(success=True, message="سفارش ثبت شد؛ برای نهایی شدن پرداخت کنید.", order_id=cur.lastrowid,
                book_id=book["id"], book_title=book["title"], variant_label=v["label"], quantity=qty,
                original_amount_toman=original, final_amount_toman=final, discount_toman=original - final)


# --- gifts and the commerce hub -------------------------------------------------------------

def paid_gift(con, token):
    g = con.execute("SELECT g.*, a.name AS sender_name, t.status FROM gifts g JOIN transactions t ON t.id = g.transaction_id"
                    " JOIN accounts a ON a.id = g.sender_id WHERE g.token = ?", (token,)).fetchone()
    if g is None or g["status"] != "paid":
        raise Refused("این هدیه پیدا نشد یا هنوز پرداخت نشده است.")
    return g


def action_gift_preview(con, req):
    """Open to guests: the recipient sees the gift before signing in."""
    g = paid_gift(con, req.get("token"))
    book = book_by_id(con, g["book_id"])
    return {"success": True, "gift": dict(sender_name=g["sender_name"] or "یک دوست", title=book["title"],
                                          message=g["message"], claimed=g["claimed_by"] is not None)}


def action_claim_gift(con, req):
    acc = require_session(con, req)
    g = paid_gift(con, req.get("token"))
    if g["claimed_by"] not in (None, acc["id"]):
        return fail("این هدیه را شخص دیگری دریافت کرده است.")
    if g["sender_id"] == acc["id"]:
        return fail("هدیه‌ای را که خودتان فرستاده‌اید نمی‌توانید دریافت کنید.")
    con.execute("UPDATE gifts SET claimed_by = ?, claimed_at = COALESCE(claimed_at, ?) WHERE token = ?",
                (acc["id"], now(), g["token"]))
    con.execute("INSERT OR IGNORE INTO owned_books VALUES (?, ?, 'gift', ?, ?)",
                (acc["id"], g["book_id"], g["transaction_id"], now()))
    book = book_by_id(con, g["book_id"])
    return {"success": True, "message": "هدیه به کتابخانهٔ شما افزوده شد.",
            "book": dict(id=str(book["id"]), image=cover_url(book), content_format="audio" if is_audio(book) else "text")}


PAGE = 20


def paged(req, rows):
    """The hub's page (from 1) of rows, and whether another follows."""
    page = max(1, int(req.get("page"))) if req.get("page").isdigit() else 1
    return {"items": rows[(page - 1) * PAGE:page * PAGE], "page": page, "has_more": len(rows) > page * PAGE}


def action_orders(con, req):
    acc = require_session(con, req)
    rows = con.execute("SELECT o.id AS order_id, o.book_id, b.title AS book_title, o.variant_code, o.quantity,"
                       " o.final_amount_toman, o.status, o.created_at FROM orders o JOIN books b ON b.id = o.book_id"
                       " WHERE o.account_id = ? AND (? = '' OR o.id = ?) ORDER BY o.id DESC",
                       (acc["id"], req.get("order_id"), req.get("order_id"))).fetchall()
    return dict(paged(req, [dict(r) for r in rows]), success=True)


def action_confirm_delivery(con, req):
    acc = require_session(con, req)
    cur = con.execute("UPDATE orders SET status = 'delivered' WHERE id = ? AND account_id = ?"
                      " AND status IN ('paid', 'shipped')",
                      (req.get("order_id"), acc["id"]))
    return {"success": True, "message": "دریافت سفارش ثبت شد."} if cur.rowcount else fail("این سفارش قابل تأیید نیست.")


def action_gifts(con, req):
    acc = require_session(con, req)
    rows = con.execute("SELECT g.token, g.book_id, b.title, g.message, t.status, g.claimed_at FROM gifts g"
                       " JOIN transactions t ON t.id = g.transaction_id JOIN books b ON b.id = g.book_id"
                       " WHERE g.sender_id = ? ORDER BY t.id DESC", (acc["id"],)).fetchall()
    return dict(paged(req, [dict(title=r["title"], book_id=r["book_id"], message=r["message"],
                                 paid=r["status"] == "paid", claimed=r["claimed_at"] is not None,
                                 gift_url=gift_url(r["token"]) if r["status"] == "paid" else "")
                            for r in rows]), success=True)


def action_wallet(con, req):
    acc = require_session(con, req)
    rows = con.execute("SELECT amount_toman, kind, created_at AS at FROM wallet_entries WHERE account_id = ? ORDER BY id DESC",
                       (acc["id"],)).fetchall()
    return {"success": True, "balance_toman": sum(r["amount_toman"] for r in rows), "items": [dict(r) for r in rows]}


def partner(con, req):
    """The partner's author row: the account's own (contributor_id must match when sent)."""
    acc = require_session(con, req)
    if not acc["can_view_partner"]:
        raise Refused("دسترسی به پنل همکاران برای این حساب فعال نیست.")
    a = con.execute("SELECT * FROM authors WHERE account_id = ? AND (? IN ('', '0') OR id = ?)",
                    (acc["id"], req.get("contributor_id"), req.get("contributor_id"))).fetchone()
    if a is None:
        raise Refused("اثری به نام این حساب ثبت نشده است.")
    return a


def action_partner(con, req):
    """section: overview | works | sales | shipping; from / to (YYYY-MM-DD, inclusive, UTC) limit
    the sales, page pages the section's items."""
    a = partner(con, req)
    works = books(con, "b.author_id = ?", (a["id"],))
    mine = "IN (SELECT id FROM books WHERE author_id = ?)"
    sales = con.execute("SELECT t.id_get, t.order_type, COALESCE(t.book_id, o.book_id) AS book_id,"
                        " t.amount_rial / 10 AS amount_toman, t.created_at"
                        " FROM transactions t LEFT JOIN orders o ON o.id = t.order_id WHERE t.status = 'paid'"
                        " AND COALESCE(t.book_id, o.book_id) %s AND (? = '' OR date(t.created_at, 'unixepoch') >= ?)"
                        " AND (? = '' OR date(t.created_at, 'unixepoch') <= ?) ORDER BY t.id DESC" % mine,
                        (a["id"], req.get("from"), req.get("from"), req.get("to"), req.get("to"))).fetchall()
    shipping = con.execute("SELECT id AS order_id, book_id, quantity, status, province, city FROM orders"
                           " WHERE book_id %s AND status != 'pending_payment' ORDER BY id DESC" % mine,
                           (a["id"],)).fetchall()
    section = req.get("section") or "overview"
    items = {"works": [dict(id=b["id"], title=b["title"], price_toman=b["price_toman"], format=b["format"]) for b in works],
             "sales": [dict(r) for r in sales], "shipping": [dict(r) for r in shipping]}.get(section, [])
    return dict(paged(req, items), success=True, section=section, overview=dict(
        contributor_id=a["id"], display_name=a["display_name"], works=len(works), sales=len(sales),
        revenue_toman=sum(r["amount_toman"] for r in sales), follower_count=a["follower_count"],
        open_orders=sum(1 for r in shipping if r["status"] == "paid")))


def action_partner_comments(con, req):
    a = partner(con, req)
    rows = con.execute("SELECT r.id, r.user_name, r.rating, r.title, r.text, r.created_at FROM reviews r"
                       " JOIN books b ON b.id = r.book_id WHERE b.author_id = ? AND r.book_id = ? ORDER BY r.id DESC",
                       (a["id"], req.get("book_id"))).fetchall()
    return {"success": True, "items": [dict(r) for r in rows]}


def action_card_checkout(con, req):
    """Pays with one of the account's Midgard character cards: the price comes from the wallet
    behind the card (empty unless a test funds it), so by default it answers unpaid. Products:
    last_soldier_entry (Midgard entry fee), digital_book (book id), physical_order (order id)."""
    acc = require_session(con, req)
    if con.execute("SELECT 1 FROM midgard_card_instances WHERE id = ? AND owner_id = ?",
                   (req.get("instance_id"), acc["id"])).fetchone() is None:
        return fail("این کارت شخصیت متعلق به شما نیست.")
    kind, ref = req.get("product_type"), req.get("product_reference")
    if kind == "last_soldier_entry":
        con.execute("INSERT OR IGNORE INTO midgard_players (account_id, created_at) VALUES (?, ?)", (acc["id"], now()))
        if con.execute("SELECT entry_paid FROM midgard_players WHERE account_id = ?", (acc["id"],)).fetchone()[0]:
            return {"success": True, "already_active": True, "message": "ورود شما از پیش فعال است."}
        price = int(con.execute("SELECT value FROM midgard_settings WHERE key = 'entry_price_toman'").fetchone()[0])
        reason = pay_from_wallet(con, acc["id"], price, "ورودی آخرین سرباز")
        if reason:
            return fail(reason)
        con.execute("UPDATE midgard_players SET entry_paid = 1 WHERE account_id = ?", (acc["id"],))
        return {"success": True, "already_active": False, "message": "ورود پرداخت شد."}
    if kind not in ("digital_book", "physical_order"):
        return fail("محصول معتبر نیست.")
    order_type = "digital" if kind == "digital_book" else "physical"
    try:
        toman, book_id, order_id = expected_toman(con, acc, {"book_id": ref, "order_ref": ref, "coupon_code": ""}, order_type)
    except Refused as e:
        return fail(str(e))
    reason = pay_from_wallet(con, acc["id"], toman, "پرداخت با کارت شخصیت")
    if reason:
        return fail(reason)
    # A settled transaction, so the paid trigger makes the book owned or the order paid.
    cur = con.execute("INSERT INTO transactions (id_get, account_id, order_type, book_id, order_id, amount_rial, created_at)"
                      " VALUES (?, ?, ?, ?, ?, ?, ?)", (secrets.token_hex(8), acc["id"], order_type, book_id, order_id, toman * 10, now()))
    con.execute("UPDATE transactions SET status = 'paid' WHERE id = ?", (cur.lastrowid,))
    return {"success": True, "message": "پرداخت با کارت شخصیت انجام شد."}


def action_ack_reminders(con, req):
    """Marks the named reminders (comma-separated notification_ids) as acknowledged, for this
    account's phone only, so messaging's sync stops sending them."""
    acc = require_session(con, req)
    ids = [i for i in str(req.get("notification_ids") or "").split(",") if i]
    con.executemany("UPDATE delivery_reminders SET acked_at = ? WHERE notification_id = ? AND phone = ?"
                    " AND acked_at IS NULL", [(now(), i, acc["phone"]) for i in ids])
    return {"success": True}


ACTIONS = {name[len("action_"):]: fn for name, fn in globals().items() if name.startswith("action_")}


@route("/api/commerce_api.php")
def commerce_api(req):
    action = ACTIONS.get(req.get("action"))
    if action is None:
        return fail("درخواست نامعتبر است.")
    try:
        with db() as con:
            return action(con, req)
    except Refused as e:
        return fail(str(e))


@route("/api/gift.php", "/gifts/")
def gift_page(req):
    """The web side of a gift link: sends the recipient on to the app."""
    token = req.get("token") or req.path.rsplit("/", 1)[-1]
    with db(write=False) as con:
        g = con.execute("SELECT g.token, b.title FROM gifts g JOIN transactions t ON t.id = g.transaction_id"
                        " JOIN books b ON b.id = g.book_id WHERE g.token = ? AND t.status = 'paid'", (token,)).fetchone()
    if g is None:
        return page("هدیه پیدا نشد", "")
    return page("یک کتاب هدیه گرفته‌اید", '<p>%s</p><p><a href="ketabestan://gift/%s">باز کردن در کتابستان</a></p>'
                % (escape(g["title"]), g["token"]))
