"""Stand-in for the app's backend, for local runs and tests: secure delivery. Book identity, the
licence endpoints, the audio chapter catalogue and the audio delivery status / receipt.

Callers: security/ (SecurePublicationClientRequestLicenseAttempts, SecurePublicationClient
pollPreparation, AcknowledgeDelivery, AudioChapterClient), hence catalogs/ CatalogViewModel,
bookshelf/ BookshelfViewModel, commerce/ GiftActivity, reader/ AudioChaptersActivity.

The licence server is a stand-in that always refuses (HTTP 403, a code the app does not retry and
a message it shows): no content key is made, wrapped or handed out, so no download URL exists and
no delivery receipt can match one. Each request is recorded, so the preparation status of a
chapter reads "failed" once its licence was refused.
"""

import os
import wave

from server import ApiError, create_schema, db, now, path, require_session, route
from .catalog import CHAPTERS, book_by_id, cover_url, is_audio
from .commerce import owns

SCHEMA = """
-- Licence requests as they came in (all refused). chapter_number is 0 for a text book.
CREATE TABLE IF NOT EXISTS licence_requests (
    id             INTEGER PRIMARY KEY,
    account_id     INTEGER NOT NULL REFERENCES accounts(id),
    book_id        INTEGER NOT NULL,
    chapter_number INTEGER NOT NULL,
    device_id      TEXT NOT NULL,
    at             INTEGER NOT NULL
);
"""
create_schema(SCHEMA)

REFUSED = "کارساز مجوز درخواست را نپذیرفت؛ دریافت امن این اثر اکنون ممکن نیست."


def catalog_book(con, reference):
    book = book_by_id(con, reference)
    if book is None:
        raise ApiError(404, "اثری با این شناسه پیدا نشد.")
    return book


@route("/api/book_identity.php")
def book_identity(req):
    """The reference exactly as sent, with the catalog's id for it."""
    reference = req.get("book_id")
    with db(write=False) as con:
        book = catalog_book(con, reference)
    return {"success": True, "reference": reference, "canonical_book_id": book["id"]}


@route("/api/crypto/license.php", "/api/audio_secure_license.php")
def license(req):
    audio = req.path.endswith("audio_secure_license.php")
    with db() as con:
        acc = require_session(con, req)
        book = catalog_book(con, req.get("book_id"))
        con.execute("INSERT INTO licence_requests (account_id, book_id, chapter_number, device_id, at)"
                    " VALUES (?, ?, ?, ?, ?)", (acc["id"], book["id"],
                                                int(req.get("chapter_number") or 1) if audio else 0,
                                                req.get("device_id"), now()))
        if not owns(con, acc["id"], book):
            raise ApiError(403, "این اثر در کتابخانهٔ شما نیست.", code="NOT_OWNED")
    raise ApiError(403, REFUSED, code="LICENSE_REFUSED")


def wav_ms(number):
    """How long the served chapter file plays, measured from its WAV header."""
    with wave.open(path("content/tone-%d.wav" % number)) as w:
        return w.getnframes() * 1000 // w.getframerate()


@route("/api/audio_chapters.php")
def audio_chapters(req):
    """The chapters of a catalog audiobook: its reading order (CHAPTERS over tone-<n>.wav)."""
    with db(write=False) as con:
        book = catalog_book(con, req.get("book_id"))
    if not is_audio(book):
        raise ApiError(404, "این اثر کتاب صوتی نیست.")
    chapters = [dict(number=i + 1, title=title, status="ready", ready=True, duration_ms=wav_ms(i + 1),
                     source_file_size=os.path.getsize(path("content/tone-%d.wav" % (i + 1))))
                for i, (title, _) in enumerate(CHAPTERS)]
    return {"success": True, "book_id": str(book["id"]), "title": book["title"], "author": book["author"],
            "narrator": book["narrator"], "cover_url": cover_url(book), "chapter_count": len(chapters),
            "chapters": chapters}


@route("/api/audio_delivery_status.php")
def audio_delivery_status(req):
    """action=receipt acknowledges a download token; otherwise the preparation stage of a chapter."""
    with db(write=False) as con:
        acc = require_session(con, req)
        if req.get("action") == "receipt":
            # Tokens come only with a granted licence, and none is ever granted.
            raise ApiError(404, "تحویلی با این نشانه ثبت نشده است.")
        book = catalog_book(con, req.get("book_id"))
        refused = con.execute("SELECT 1 FROM licence_requests WHERE account_id = ? AND book_id = ?"
                              " AND chapter_number = ?", (acc["id"], book["id"],
                                                          int(req.get("chapter_number") or 1))).fetchone()
    return {"success": True, "stage": "failed" if refused else "waiting", "total": 0, "completed": 0}
