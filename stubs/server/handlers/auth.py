"""Stand-in for the app's backend, for local runs and tests: sign-in and account endpoints.

Callers: auth/LoginActivity, OtpVerifyActivity, RegisterActivity, EmergencyDeviceChangeActivity,
ProfileActivity (form posts to app.example, books-app.example, bookstore.example) and
remote/DeviceApi (Retrofit, app-backend.example). All paths answer on every host and share one
code store, because a code sent by send_otp is checked by verify_otp, recovery_confirm and
change_phone.

The codes are the plain stand-in: 6 random digits (every code box in the app takes 6), valid
for CODE_TTL seconds and MAX_ATTEMPTS wrong tries, written to the outbox instead of being sent.
"""

import re
import secrets

from server import ApiError, db, new_token, now, outbox, require_session, route

CODE_TTL = 300
MAX_ATTEMPTS = 5
PHONE = re.compile(r"^09\d{9}$")
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
# OtpVerifyActivity maps Persian/Arabic digits itself, LoginActivity does not.
DIGITS = str.maketrans("۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩", "01234567890123456789")
ADMIN_SECTIONS = ("finance", "users", "content", "access", "audit", "exports")


def fail(message, **extra):
    return dict(success=False, message=message, **extra)


def digits(value):
    return value.translate(DIGITS)


def valid_phone(value):
    return PHONE.match(digits(value or "")) is not None


# --- codes ----------------------------------------------------------------------------------

def issue_code(con, channel, recipient, purpose, phone=""):
    code = "%06d" % secrets.randbelow(10 ** 6)
    con.execute("DELETE FROM codes WHERE channel = ? AND recipient = ? AND purpose = ? AND phone = ?"
                " AND used_at IS NULL", (channel, recipient, purpose, phone))
    con.execute("INSERT INTO codes (channel, recipient, phone, purpose, code, expires_at, created_at)"
                " VALUES (?, ?, ?, ?, ?, ?, ?)",
                (channel, recipient, phone, purpose, code, now() + CODE_TTL, now()))
    outbox(con, channel, recipient, code, purpose)


def check_code(con, channel, recipient, purpose, code, phone=""):
    """(code id, None) when it matches, else (None, Persian reason). A miss counts an attempt."""
    row = con.execute("SELECT * FROM codes WHERE channel = ? AND recipient = ? AND purpose = ?"
                      " AND phone = ? AND used_at IS NULL ORDER BY id DESC LIMIT 1",
                      (channel, recipient, purpose, phone)).fetchone()
    where = "این شماره" if channel == "sms" else "این ایمیل"
    if row is None:
        return None, "کد فعالی برای %s وجود ندارد؛ دوباره درخواست کنید." % where
    if row["expires_at"] < now():
        return None, "کد منقضی شده است؛ دوباره درخواست کنید."
    if row["attempts"] >= MAX_ATTEMPTS:
        return None, "تعداد تلاش‌ها بیش از حد مجاز است؛ کد تازه درخواست کنید."
    if digits(code or "") != row["code"]:
        con.execute("UPDATE codes SET attempts = attempts + 1 WHERE id = ?", (row["id"],))
        return None, "کد نادرست است."
    return row["id"], None


def use_codes(con, *ids):
    for code_id in ids:
        con.execute("UPDATE codes SET used_at = ? WHERE id = ?", (now(), code_id))


# --- accounts, sessions, devices ------------------------------------------------------------

def account_by_phone(con, phone):
    return con.execute("SELECT * FROM accounts WHERE phone = ?", (phone,)).fetchone()


def account_by_id(con, account_id):
    return con.execute("SELECT * FROM accounts WHERE id = ?", (account_id,)).fetchone()


def email_taken(con, email, account_id):
    return con.execute("SELECT 1 FROM accounts WHERE email = ? AND email_verified = 1 AND id != ?",
                       (email, account_id or 0)).fetchone() is not None


def open_session(con, account_id, device_id):
    token = new_token()
    con.execute("INSERT INTO sessions (token, account_id, device_id, created_at) VALUES (?, ?, ?, ?)",
                (token, account_id, device_id, now()))
    return token


def revoke_sessions(con, account_id):
    con.execute("UPDATE sessions SET revoked_at = ? WHERE account_id = ? AND revoked_at IS NULL",
                (now(), account_id))


def binding_of_account(con, account_id):
    return con.execute("SELECT * FROM device_bindings WHERE account_id = ?", (account_id,)).fetchone()


def binding_of_device(con, device_id):
    return con.execute("SELECT * FROM device_bindings WHERE device_id = ?", (device_id,)).fetchone()


def bind(con, account_id, req):
    """Binds req's device to the account, replacing any earlier binding of the account."""
    con.execute("DELETE FROM device_bindings WHERE account_id = ?", (account_id,))
    con.execute("INSERT INTO device_bindings (account_id, device_id, device_name, os_version, app_version,"
                " bound_at, last_seen_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                (account_id, req.get("device_id"), req.get("device_name"), req.get("os_version"),
                 req.get("app_version"), now(), now()))


def touch_binding(con, account_id, req):
    """Keeps the stored device details current; Retrofit's check sends none, so blanks are kept."""
    con.execute("UPDATE device_bindings SET last_seen_at = ?,"
                " device_name = COALESCE(NULLIF(?, ''), device_name),"
                " os_version = COALESCE(NULLIF(?, ''), os_version),"
                " app_version = COALESCE(NULLIF(?, ''), app_version) WHERE account_id = ?",
                (now(), req.get("device_name"), req.get("os_version"), req.get("app_version"), account_id))


def identity(acc):
    return {"phone": acc["phone"], "name": acc["name"], "display_name": acc["name"],
            "profile_type": acc["profile_type"]}


def profile_reply(acc):
    """ProfileRes: profile.php and profile_access.php share the shape."""
    sections = [s for s in acc["admin_sections"].replace(" ", "").split(",") if s]
    user = {"name": acc["name"], "display_name": acc["name"], "profile_type": acc["profile_type"]}
    access = {"can_view_partner": bool(acc["can_view_partner"]), "can_view_sales": bool(acc["can_view_sales"]),
              "can_edit_works": bool(acc["can_edit_works"]), "admin_sections": sections}
    return dict(success=True, user=user, access=access, **identity(acc))


# --- OTP sign-in ----------------------------------------------------------------------------

@route("/api/send_otp.php")
def send_otp(req):
    phone = digits(req.get("phone"))
    if not valid_phone(phone):
        return fail("شماره موبایل معتبر نیست.")
    with db() as con:
        issue_code(con, "sms", phone, "otp")
    return {"success": True, "message": "کد تأیید پیامک شد."}


@route("/api/verify_otp.php")
def verify_otp(req):
    """Signs in, creating the account on first use. Register mode also sends name and e-mail; the
    token is issued before the e-mail is confirmed because registration_email_confirm needs it."""
    phone, name, email = digits(req.get("phone")), req.get("name"), req.get("email").lower()
    if not valid_phone(phone):
        return fail("شماره موبایل معتبر نیست.")
    with db() as con:
        code_id, reason = check_code(con, "sms", phone, "otp", req.get("otp"))
        if reason:
            return fail(reason)
        use_codes(con, code_id)
        acc = account_by_phone(con, phone)
        if acc is None:
            con.execute("INSERT INTO accounts (phone, created_at) VALUES (?, ?)", (phone, now()))
            acc = account_by_phone(con, phone)
        if len(name) >= 2 and not acc["name"]:
            con.execute("UPDATE accounts SET name = ? WHERE id = ?", (name, acc["id"]))
        if EMAIL.match(email) and not acc["email_verified"]:
            con.execute("UPDATE accounts SET email = ? WHERE id = ?", (email, acc["id"]))
        token = open_session(con, acc["id"], req.get("device_id"))
        acc = account_by_id(con, acc["id"])
    return dict(success=True, message="ورود تأیید شد.", session_token=token, **identity(acc))


# --- device binding -------------------------------------------------------------------------

@route("/api/device_check.php")
def device_check(req):
    """status: ok (this device is the bound one), empty (none bound yet), conflict (the account
    is bound to another device), device_taken (this device is bound to another account)."""
    device_id = req.get("device_id")
    with db() as con:
        acc = require_session(con, req)
        if not device_id:
            return fail("شناسه گوشی ارسال نشده است.", allowed=False, bound_device_id=None)
        mine, here = binding_of_account(con, acc["id"]), binding_of_device(con, device_id)
        if here is not None and here["account_id"] != acc["id"]:
            return dict(success=True, allowed=False, status="device_taken", bound_device_id=None,
                        message="این گوشی قبلاً به حساب دیگری متصل شده است.")
        if mine is None:
            return dict(success=True, allowed=False, status="empty", bound_device_id=None,
                        message="هنوز گوشی‌ای برای این حساب ثبت نشده است.")
        if mine["device_id"] != device_id:
            return dict(success=True, allowed=False, status="conflict", bound_device_id=None,
                        message="این حساب به گوشی دیگری متصل است. اگر گوشی قبلی در دسترس نیست، "
                                "از بازیابی امن گوشی استفاده کنید.")
        touch_binding(con, acc["id"], req)
    return dict(success=True, allowed=True, status="ok", bound_device_id=device_id,
                message="این گوشی مجاز است.")


@route("/api/device_bind.php")
def device_bind(req):
    device_id = req.get("device_id")
    with db() as con:
        acc = require_session(con, req)
        if not device_id:
            return fail("شناسه گوشی ارسال نشده است.")
        mine, here = binding_of_account(con, acc["id"]), binding_of_device(con, device_id)
        if here is not None and here["account_id"] != acc["id"]:
            return fail("این گوشی قبلاً به حساب دیگری متصل شده است.")
        if mine is not None and mine["device_id"] != device_id:
            return fail("این حساب به گوشی دیگری متصل است؛ از بازیابی امن گوشی استفاده کنید.")
        if mine is not None:
            touch_binding(con, acc["id"], req)
            return {"success": True, "message": "این گوشی از قبل برای حساب ثبت شده است."}
        bind(con, acc["id"], req)
    return {"success": True, "message": "گوشی برای حساب ثبت شد."}


@route("/api/device_unbind.php")
def device_unbind(req):
    """Logout: frees this device's binding and ends the session."""
    with db() as con:
        acc = require_session(con, req)
        con.execute("DELETE FROM device_bindings WHERE account_id = ? AND device_id = ?",
                    (acc["id"], req.get("device_id")))
        con.execute("UPDATE sessions SET revoked_at = ? WHERE token = ?", (now(), req.get("session_token")))
    return {"success": True, "message": "از حساب خارج شدید."}


@route("/api/profile.php", "/api/profile_access.php")
def profile(req):
    with db(write=False) as con:
        return profile_reply(require_session(con, req))


# --- account_security.php -------------------------------------------------------------------

def action_profile(con, req):
    acc = require_session(con, req)
    device = binding_of_account(con, acc["id"])
    # `ready` is declared in AccountRes but read nowhere; here it says recovery is possible.
    return dict(success=True, email=acc["email"], email_verified=bool(acc["email_verified"]),
                device_name=device["device_name"] if device else None,
                ready=bool(acc["email_verified"]), **identity(acc))


def action_update_name(con, req):
    acc = require_session(con, req)
    name = req.get("name")
    if not 2 <= len(name) <= 60:
        return fail("نام باید بین ۲ تا ۶۰ نویسه باشد.")
    con.execute("UPDATE accounts SET name = ? WHERE id = ?", (name, acc["id"]))
    return {"success": True, "message": "نام به‌روزرسانی شد.", "name": name}


def action_email_change_request(con, req):
    acc = require_session(con, req)
    email = req.get("email").lower()
    if not EMAIL.match(email):
        return fail("ایمیل معتبر نیست.")
    if email_taken(con, email, acc["id"]):
        return fail("این ایمیل برای حساب دیگری ثبت شده است.")
    issue_code(con, "email", email, "email_change", acc["phone"])
    return {"success": True, "message": "کد تأیید به ایمیل ارسال شد."}


def confirm_email(con, req, purpose):
    """An e-mail code of `purpose` sets the session account's e-mail as verified."""
    acc = require_session(con, req)
    email = req.get("email").lower()
    code_id, reason = check_code(con, "email", email, purpose, req.get("email_code"), acc["phone"])
    if reason:
        return fail(reason)
    if email_taken(con, email, acc["id"]):
        return fail("این ایمیل برای حساب دیگری ثبت شده است.")
    use_codes(con, code_id)
    con.execute("UPDATE accounts SET email = ?, email_verified = 1 WHERE id = ?", (email, acc["id"]))
    return {"success": True, "message": "ایمیل تأیید شد.", "email": email, "email_verified": True}


def action_email_change_confirm(con, req):
    return confirm_email(con, req, "email_change")


def action_change_phone(con, req):
    """The new phone's SMS code comes from send_otp; old sessions end and a new token is issued."""
    acc = require_session(con, req)
    new_phone = digits(req.get("new_phone"))
    if not valid_phone(new_phone) or new_phone == acc["phone"]:
        return fail("شماره جدید معتبر و متفاوت وارد کنید.")
    if account_by_phone(con, new_phone) is not None:
        return fail("این شماره قبلاً برای حساب دیگری ثبت شده است.")
    code_id, reason = check_code(con, "sms", new_phone, "otp", req.get("sms_code"))
    if reason:
        return fail(reason)
    use_codes(con, code_id)
    con.execute("UPDATE accounts SET phone = ? WHERE id = ?", (new_phone, acc["id"]))
    revoke_sessions(con, acc["id"])
    token = open_session(con, acc["id"], req.get("device_id"))
    touch_binding(con, acc["id"], req)
    return {"success": True, "message": "شماره تلفن تغییر کرد.", "phone": new_phone, "session_token": token}


def recovery_account(con, req):
    """(account, None) when the phone has this verified recovery e-mail, else (None, reason)."""
    phone, email = digits(req.get("phone")), req.get("email").lower()
    if not valid_phone(phone) or not EMAIL.match(email):
        return None, "شماره موبایل و ایمیل معتبر وارد کنید."
    acc = account_by_phone(con, phone)
    if acc is None:
        return None, "حسابی با این شماره پیدا نشد."
    if not acc["email_verified"]:
        return None, "برای این حساب ایمیل بازیابی تأییدشده ثبت نشده است."
    if acc["email"] != email:
        return None, "ایمیل واردشده با ایمیل بازیابی این حساب مطابقت ندارد."
    return acc, None


def action_recovery_request(con, req):
    acc, reason = recovery_account(con, req)
    if reason:
        return fail(reason)
    issue_code(con, "email", acc["email"], "recovery", acc["phone"])
    return {"success": True, "message": "کد بازیابی به ایمیل ارسال شد."}


def action_recovery_confirm(con, req):
    """Both codes right: this device replaces the bound one and every old session ends."""
    acc, reason = recovery_account(con, req)
    if reason:
        return fail(reason)
    sms_id, reason = check_code(con, "sms", acc["phone"], "otp", req.get("sms_code"))
    if reason:
        return fail("کد پیامک: " + reason)
    email_id, reason = check_code(con, "email", acc["email"], "recovery", req.get("email_code"), acc["phone"])
    if reason:
        return fail("کد ایمیل: " + reason)
    device_id = req.get("device_id")
    if not device_id:
        return fail("شناسه گوشی ارسال نشده است.")
    here = binding_of_device(con, device_id)
    if here is not None and here["account_id"] != acc["id"]:
        return fail("این گوشی به حساب دیگری متصل است.")
    use_codes(con, sms_id, email_id)
    bind(con, acc["id"], req)
    revoke_sessions(con, acc["id"])
    token = open_session(con, acc["id"], device_id)
    return dict(success=True, message="گوشی جدید فعال شد.", session_token=token, **identity(acc))


def action_registration_email_send(con, req):
    phone, email = digits(req.get("phone")), req.get("email").lower()
    if not valid_phone(phone) or not EMAIL.match(email):
        return fail("شماره موبایل و ایمیل معتبر وارد کنید.")
    acc = account_by_phone(con, phone)
    if acc is not None and acc["email_verified"]:
        return fail("این شماره قبلاً ثبت‌نام شده است؛ از صفحه ورود وارد شوید.")
    if email_taken(con, email, acc["id"] if acc else None):
        return fail("این ایمیل برای حساب دیگری ثبت شده است.")
    issue_code(con, "email", email, "registration", phone)
    return {"success": True, "message": "کد تأیید به ایمیل ارسال شد."}


def action_registration_email_confirm(con, req):
    return confirm_email(con, req, "registration")


ACTIONS = {name[len("action_"):]: fn for name, fn in globals().items() if name.startswith("action_")}


@route("/api/account_security.php")
def account_security(req):
    action = ACTIONS.get(req.get("action"))
    if action is None:
        return fail("درخواست نامعتبر است.")
    with db() as con:
        return action(con, req)
