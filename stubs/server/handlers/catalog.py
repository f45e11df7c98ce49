"""Stand-in for the app's backend, for local runs and tests: the book catalog and what is built
from it (OPDS 1 feeds, home feed, showcase shelves, author spotlights, prelaunch, book community,
creator channel, share page, about page) and the sample content files.

Callers: catalogs/ (CatalogViewModel feeds, CatalogFragment, PrelaunchRuntime,
ReleaseCountdownHeader, PublicationDetailFragment, CreatorWorksFragment, community/), home/
HomeFragment, about/AboutFragment, MainActivity. Paths answer on every host; links in a feed
keep the host it was asked on.

Content is made once in run/content/ at start: per book a cover and a thumbnail PNG (one solid
colour), an EPUB 3 (text and comic books, two short Persian chapters; the sample has the first
only) or a Readium audiobook manifest over two one-second WAV tones (audio and podcast). It is
served under https://cdn.example/content/<name>; the full file of a priced book is not (that is
the licence endpoints' business).
"""

import json
import os
import struct
import time
import wave
import zipfile
import zlib
from html import escape
from urllib.parse import quote, urlencode
from xml.etree import ElementTree as ET

from server import ApiError, Reply, create_schema, db, now, path, require_session, route

SCHEMA = """
-- Authors of the catalog; account_id links one to the account that sees its partner pages.
-- has_active_ring (0/1) draws the "story" ring around the spotlight portrait.
CREATE TABLE IF NOT EXISTS authors (
    id              INTEGER PRIMARY KEY,
    slug            TEXT NOT NULL UNIQUE,
    display_name    TEXT NOT NULL,
    legal_name      TEXT NOT NULL DEFAULT '',
    badge_label     TEXT NOT NULL DEFAULT 'نویسنده برگزیده',
    follower_count  INTEGER NOT NULL DEFAULT 0,
    has_active_ring INTEGER NOT NULL DEFAULT 0,
    account_id      INTEGER
);

-- The catalog. format: text | audio | podcast | comic. price_toman 0 means free.
-- release_at (epoch s) in the future makes a book "coming soon" (prelaunch.php); preorder (0/1)
-- lets it be bought before that. Files live in run/content/ as cover-<id>.png, thumb-<id>.png,
-- book-<id>.epub|json and sample-<id>.epub|json.
CREATE TABLE IF NOT EXISTS books (
    id          INTEGER PRIMARY KEY,
    title       TEXT NOT NULL,
    subtitle    TEXT NOT NULL DEFAULT '',
    author_id   INTEGER NOT NULL REFERENCES authors(id),
    narrator    TEXT NOT NULL DEFAULT '',
    translator  TEXT NOT NULL DEFAULT '',
    publisher   TEXT NOT NULL DEFAULT 'نشر نمونه',
    format      TEXT NOT NULL,
    genre       TEXT NOT NULL,
    genre_code  TEXT NOT NULL,
    description TEXT NOT NULL DEFAULT '',
    price_toman INTEGER NOT NULL DEFAULT 0,
    pages       INTEGER,
    published   TEXT NOT NULL,
    color       TEXT NOT NULL,
    release_at  INTEGER,
    preorder    INTEGER NOT NULL DEFAULT 0
);

-- Showcase shelves (showcase.php) and their books in order.
CREATE TABLE IF NOT EXISTS shelves (
    key                 TEXT PRIMARY KEY,
    title               TEXT NOT NULL,
    direction           TEXT NOT NULL DEFAULT 'rtl',
    speed_dp_per_second INTEGER NOT NULL DEFAULT 16,
    position            INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS shelf_books (
    shelf_key TEXT NOT NULL REFERENCES shelves(key),
    book_id   INTEGER NOT NULL REFERENCES books(id),
    position  INTEGER NOT NULL,
    PRIMARY KEY (shelf_key, book_id)
);

-- Book community. One review per phone and book (a new one replaces it); moderation_status
-- approved | pending (tests may set pending). version_type digital|audio|physical|sample.
CREATE TABLE IF NOT EXISTS reviews (
    id               INTEGER PRIMARY KEY,
    book_id          INTEGER NOT NULL,
    phone            TEXT NOT NULL,
    user_name        TEXT NOT NULL,
    rating           INTEGER NOT NULL DEFAULT 0,
    title            TEXT NOT NULL DEFAULT '',
    text             TEXT NOT NULL DEFAULT '',
    review_type      TEXT NOT NULL DEFAULT 'short',
    recommend        INTEGER NOT NULL DEFAULT 0,
    has_spoiler      INTEGER NOT NULL DEFAULT 0,
    version_type     TEXT NOT NULL DEFAULT 'digital',
    reading_progress INTEGER NOT NULL DEFAULT 0,
    admin_reply      TEXT NOT NULL DEFAULT '',
    moderation_status TEXT NOT NULL DEFAULT 'approved',
    created_at       INTEGER NOT NULL,
    UNIQUE (book_id, phone)
);
CREATE TABLE IF NOT EXISTS excerpts (
    id            INTEGER PRIMARY KEY,
    book_id       INTEGER NOT NULL,
    phone         TEXT NOT NULL,
    user_name     TEXT NOT NULL,
    excerpt_text  TEXT NOT NULL,
    chapter_title TEXT NOT NULL DEFAULT '',
    is_official   INTEGER NOT NULL DEFAULT 0,
    created_at    INTEGER NOT NULL,
    visibility    TEXT NOT NULL DEFAULT 'public'  -- 'private': only in the poster's "my excerpts"
);
-- Where in the book an excerpt saved from the reader was taken, for the reader's "my excerpts".
CREATE TABLE IF NOT EXISTS excerpt_sources (
    excerpt_id      INTEGER PRIMARY KEY,
    source_progress REAL,
    locator_json    TEXT,
    updated_at      INTEGER
);
-- Helpful votes on reviews (kind review) and likes on excerpts (kind excerpt), one per phone.
CREATE TABLE IF NOT EXISTS community_votes (
    kind      TEXT NOT NULL,
    target_id INTEGER NOT NULL,
    phone     TEXT NOT NULL,
    PRIMARY KEY (kind, target_id, phone)
);

-- Seed (first start only).
INSERT OR IGNORE INTO authors VALUES
    (1, 'maryam-nemouneh', 'مریم نمونه', 'مریم نمونه‌زاده', 'نویسنده برگزیده', 1240, 1, NULL),
    (2, 'bahram-nemouneh', 'بهرام نمونه', 'بهرام نمونه‌پور', 'شاعر', 860, 0, NULL),
    (3, 'nima-tarrah', 'نیما طراح', 'نیما طراحی', 'تصویرگر', 310, 0, NULL);
INSERT OR IGNORE INTO books (id, title, subtitle, author_id, narrator, translator, format, genre,
        genre_code, description, price_toman, pages, published, color, release_at, preorder) VALUES
    (1, 'باغ آینه‌ها', 'رمانی کوتاه', 1, '', '', 'text', 'رمان', 'novel',
     'داستان دختری که در باغی قدیمی آینه‌ای می‌یابد که گذشته را نشان می‌دهد.', 45000, 120, '2023-05-10', '#2E7D32', NULL, 0),
    (2, 'شب‌های کویر', '', 2, '', '', 'text', 'شعر', 'poetry',
     'دفتری از شعرهای کوتاه دربارهٔ آسمان و سکوت کویر.', 0, 48, '2022-11-02', '#5D4037', NULL, 0),
    (3, 'صدای دریا', 'کتاب صوتی', 1, 'سارا راوی', '', 'audio', 'داستان کوتاه', 'short-story',
     'سه داستان کوتاه از زندگی ماهیگیران جنوب، با صدای سارا راوی.', 60000, NULL, '2024-02-20', '#1565C0', NULL, 0),
    (4, 'قهرمان کوچه', '', 3, '', '', 'comic', 'کمیک', 'comic',
     'پسری که با دوچرخه‌اش محله را از دردسر نجات می‌دهد.', 30000, 32, '2024-06-01', '#C62828', NULL, 0),
    (5, 'گفت‌وگوهای کتاب', 'پادکست', 2, 'بهرام نمونه', '', 'podcast', 'گفت‌وگو', 'talk',
     'گفت‌وگو با نویسندگان دربارهٔ نوشتن.', 0, NULL, '2024-03-15', '#6A1B9A', NULL, 0),
    (6, 'سفر به ستاره‌ها', '', 1, '', 'رضا مترجم', 'text', 'علمی‌تخیلی', 'sci-fi',
     'سفری خیالی به منظومه‌ای دور؛ به‌زودی منتشر می‌شود.', 50000, 210, '2025-01-01', '#283593',
     CAST(strftime('%s', 'now') AS INTEGER) + 7 * 86400, 0);
INSERT OR IGNORE INTO shelves VALUES
    ('new', 'تازه‌ها', 'rtl', 16, 1),
    ('listen', 'شنیدنی‌ها', 'ltr', 12, 2);
INSERT OR IGNORE INTO shelf_books VALUES
    ('new', 4, 1), ('new', 3, 2), ('new', 1, 3), ('new', 2, 4), ('listen', 3, 1), ('listen', 5, 2);
INSERT OR IGNORE INTO reviews (id, book_id, phone, user_name, rating, title, text, recommend,
        version_type, reading_progress, admin_reply, created_at) VALUES
    (1, 1, '09000000001', 'خواننده نمونه', 5, 'دلنشین', 'نثری روان و پایانی غافلگیرکننده.', 1,
     'digital', 100, 'سپاس از نظر شما.', 1700000000);
INSERT OR IGNORE INTO excerpts VALUES
    (1, 1, '', 'نشر نمونه', 'آینه‌ها دروغ نمی‌گویند؛ فقط همه‌چیز را نمی‌گویند.', 'فصل یکم', 1, 1700000000, 'public');
"""

CONTENT = "https://cdn.example/content/"
ATOM, DC, DCTERMS, OPDS = ("http://www.w3.org/2005/Atom", "http://purl.org/dc/elements/1.1/",
                           "http://purl.org/dc/terms/", "http://opds-spec.org/2010/catalog")
for _prefix, _uri in (("", ATOM), ("dc", DC), ("dcterms", DCTERMS), ("opds", OPDS)):
    ET.register_namespace(_prefix, _uri)
FORMAT_LABEL = {"text": "متنی", "audio": "صوتی", "podcast": "پادکست", "comic": "کمیک"}
FORMATS = tuple(FORMAT_LABEL)
MEDIA = {"epub": "application/epub+zip", "json": "application/audiobook+json", "png": "image/png",
         "wav": "audio/wav"}
BOOKS_SQL = "SELECT b.*, a.display_name AS author, a.slug AS author_slug FROM books b JOIN authors a ON a.id = b.author_id"


def fail(message, **extra):
    return dict(success=False, message=message, **extra)


def is_audio(book):
    return book["format"] in ("audio", "podcast")


def ext(book):
    return "json" if is_audio(book) else "epub"


def cover_url(book, kind="cover"):
    return "%s%s-%d.png" % (CONTENT, kind, book["id"])


def coming_soon(book):
    return bool(book["release_at"] and book["release_at"] > now())


def books(con, where="1", args=(), order="b.id"):
    return con.execute("%s WHERE %s ORDER BY %s" % (BOOKS_SQL, where, order), args).fetchall()


def book_by_id(con, book_id):
    # The reader sends the publication identifier, urn:ketabestan:book:<id>.
    book_id = str(book_id).rsplit(":", 1)[-1]
    rows = books(con, "b.id = ?", (book_id,)) if str(book_id).strip().isdigit() else []
    return rows[0] if rows else None


def account_by_phone(con, phone):
    return con.execute("SELECT * FROM accounts WHERE phone = ?", (phone,)).fetchone() if phone else None


# --- sample content -------------------------------------------------------------------------

def png(width, height, hex_color):
    rgb = bytes.fromhex(hex_color.lstrip("#"))
    raw = (b"\0" + rgb * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def write_tone(name, hertz):
    with wave.open(path("content/" + name), "wb") as w:
        w.setnchannels(1), w.setsampwidth(1), w.setframerate(8000)
        w.writeframes(bytes(128 + int(60 * ((i * hertz * 2 // 8000) % 2 * 2 - 1)) for i in range(8000)))


CHAPTERS = (("فصل یکم", ""),
            ("فصل دوم", "پایان راه، جایی که آینه‌ها خاموش شدند."))
XHTML = ('<?xml version="1.0" encoding="utf-8"?>\n<html xmlns="http://www.w3.org/1999/xhtml" '
         'xmlns:epub="http://www.idpf.org/2007/ops" xml:lang="fa" lang="fa" dir="rtl"><head><title>%s</title>'
         '</head><body>%s</body></html>')


def write_epub(name, book, chapters):
    title = escape(book["title"])
    items = "".join('<item id="c%d" href="c%d.xhtml" media-type="application/xhtml+xml"/>' % (i, i)
                    for i in range(len(chapters)))
    opf = ('<?xml version="1.0" encoding="utf-8"?>\n<package xmlns="http://www.idpf.org/2007/opf" version="3.0" '
           'unique-identifier="uid" xml:lang="fa" dir="rtl"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">'
           '<dc:identifier id="uid">urn:ketabestan:book:%d</dc:identifier><dc:title>%s</dc:title>'
           '<dc:creator>%s</dc:creator><dc:language>fa</dc:language>'
           '<meta property="dcterms:modified">2024-01-01T00:00:00Z</meta></metadata><manifest>'
           '<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>%s</manifest>'
           '<spine page-progression-direction="rtl">%s</spine></package>'
           % (book["id"], title, escape(book["author"]), items,
              "".join('<itemref idref="c%d"/>' % i for i in range(len(chapters)))))
    nav = XHTML % (title, '<nav epub:type="toc"><ol>%s</ol></nav>' % "".join(
        '<li><a href="c%d.xhtml">%s</a></li>' % (i, c[0]) for i, c in enumerate(chapters)))
    with zipfile.ZipFile(path("content/" + name), "w") as z:
        z.writestr("mimetype", "application/epub+zip", zipfile.ZIP_STORED)  # first and uncompressed
        z.writestr("META-INF/container.xml", '<?xml version="1.0"?>\n<container version="1.0" xmlns='
                   '"urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path='
                   '"OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>',
                   zipfile.ZIP_DEFLATED)
        for member, text in [("content.opf", opf), ("nav.xhtml", nav)] + [
                ("c%d.xhtml" % i, XHTML % (c[0], "<h1>%s</h1><p>%s</p>" % c)) for i, c in enumerate(chapters)]:
            z.writestr("OEBPS/" + member, text, zipfile.ZIP_DEFLATED)


def write_audiobook(name, book, chapters):
    manifest = {
        "@context": "https://readium.org/webpub-manifest/context.jsonld",
        "metadata": {"@type": "http://schema.org/Audiobook",
                     "conformsTo": "https://readium.org/webpub-manifest/profiles/audiobook",
                     "identifier": "urn:ketabestan:book:%d" % book["id"], "title": book["title"],
                     "author": book["author"], "readBy": book["narrator"], "language": "fa",
                     "duration": len(chapters)},
        "links": [{"rel": "self", "href": CONTENT + name, "type": MEDIA["json"]}],
        "readingOrder": [{"href": CONTENT + "tone-%d.wav" % (i + 1), "type": MEDIA["wav"], "duration": 1,
                          "title": c[0]} for i, c in enumerate(chapters)],
        "resources": [{"rel": "cover", "href": cover_url(book), "type": MEDIA["png"]}]}
    with open(path("content/" + name), "w", encoding="utf-8") as f:
        json.dump(manifest, f, ensure_ascii=False, indent=1)


def make_content():
    """Writes what run/content/ lacks; the books come from the seed rows of the database."""
    os.makedirs(path("content"), exist_ok=True)
    for i, hertz in ((1, 440), (2, 660)):
        if not os.path.exists(path("content/tone-%d.wav" % i)):
            write_tone("tone-%d.wav" % i, hertz)
    with db(write=False) as con:
        rows, authors = books(con), con.execute("SELECT slug FROM authors").fetchall()
    for a in authors:
        if not os.path.exists(path("content/portrait-%s.png" % a["slug"])):
            with open(path("content/portrait-%s.png" % a["slug"]), "wb") as f:
                f.write(png(120, 120, "#8D6E63"))
    for book in rows:
        write = write_audiobook if is_audio(book) else write_epub
        chapters = ((CHAPTERS[0][0], book["description"]),) + CHAPTERS[1:]
        for name, chapters in (("book", chapters), ("sample", chapters[:1])):
            if not os.path.exists(path("content/%s-%d.%s" % (name, book["id"], ext(book)))):
                write("%s-%d.%s" % (name, book["id"], ext(book)), book, chapters)
        for kind, size in (("cover", (300, 450)), ("thumb", (100, 150))):
            if not os.path.exists(path("content/%s-%d.png" % (kind, book["id"]))):
                with open(path("content/%s-%d.png" % (kind, book["id"])), "wb") as f:
                    f.write(png(*size, book["color"]))


create_schema(SCHEMA)  # the seed rows must exist before the files made from them
make_content()


@route("/content/")
def content(req):
    name = req.path.rsplit("/", 1)[-1]
    if name.startswith("book-"):
        # A priced book's full file goes out only through the licence endpoints.
        with db(write=False) as con:
            book = book_by_id(con, name[5:].split(".")[0])
        if book is None or book["price_toman"] > 0:
            raise ApiError(403, "دسترسی به این پرونده مجاز نیست.")
    if not name or name.startswith(".") or not os.path.isfile(path("content/" + name)):
        raise ApiError(404, "این پرونده وجود ندارد.")
    with open(path("content/" + name), "rb") as f:
        return Reply(f.read(), content_type=MEDIA.get(name.rsplit(".", 1)[-1], "application/octet-stream"))


# --- OPDS 1 feeds ---------------------------------------------------------------------------

def base(req):
    return "https://%s/api/" % (req.host or "books.example")


def el(parent, tag, text=None, ns=ATOM, **attrs):
    node = ET.SubElement(parent, "{%s}%s" % (ns, tag), {k.replace("_", ":").replace("opds:", "{%s}" % OPDS): str(v)
                                                         for k, v in attrs.items()})
    if text is not None:
        node.text = str(text)
    return node


def entry(feed, book, group=None):
    e = el(feed, "entry")
    el(e, "title", book["title"])
    el(e, "id", "urn:ketabestan:book:%d" % book["id"])
    el(e, "identifier", book["id"], ns=DC)
    el(e, "updated", book["published"] + "T00:00:00Z")
    el(e, "published", book["published"])
    el(el(e, "author"), "name", book["author"])
    el(e, "publisher", book["publisher"], ns=DCTERMS)
    el(e, "language", "fa", ns=DCTERMS)
    el(e, "summary", book["description"])
    paid = book["price_toman"] > 0
    for scheme, term, label in (("format", book["format"], FORMAT_LABEL[book["format"]]),
                                ("access", "paid" if paid else "free", "خریدنی" if paid else "رایگان"),
                                ("genre", book["genre_code"], book["genre"])):
        el(e, "category", scheme="https://books.example/opds/" + scheme, term=term, label=label)
    el(e, "link", rel="http://opds-spec.org/image", href=cover_url(book), type=MEDIA["png"])
    el(e, "link", rel="http://opds-spec.org/image/thumbnail", href=cover_url(book, "thumb"), type=MEDIA["png"])
    media = MEDIA[ext(book)]
    if paid:
        buy = el(e, "link", rel="http://opds-spec.org/acquisition/buy", type=media,
                 href="https://shop.example/api/purchase.php?book_id=%d" % book["id"])
        el(buy, "price", book["price_toman"], ns=OPDS, currencycode="IRT")
    else:
        el(e, "link", rel="http://opds-spec.org/acquisition/open-access", type=media,
           href="%sbook-%d.%s" % (CONTENT, book["id"], ext(book)))
    el(e, "link", rel="http://opds-spec.org/acquisition/sample", type=media,
       href="%ssample-%d.%s" % (CONTENT, book["id"], ext(book)))
    if group:
        el(e, "link", rel="collection", href=group[0], title=group[1])


def nav_entry(feed, title, href, content=""):
    e = el(feed, "entry")
    el(e, "title", title)
    el(e, "id", href)
    el(e, "updated", "2024-01-01T00:00:00Z")
    el(e, "link", rel="subsection", href=href, type="application/atom+xml;profile=opds-catalog;kind=acquisition")
    if content:
        el(e, "content", content, type="text")


def feed_reply(req, title, rows, navigation=(), groups=(), formats=()):
    """An Atom feed of `rows` (publications), navigation entries (title, href), groups
    (title, href, rows) and, for a listing of these formats, facets on format and access."""
    self_url = base(req) + req.path.rsplit("/", 1)[-1] + ("?" + urlencode(req.query) if req.query else "")
    feed = ET.Element("{%s}feed" % ATOM)
    el(feed, "id", self_url)
    el(feed, "title", title)
    el(feed, "updated", "2024-01-01T00:00:00Z")
    el(feed, "link", rel="self", href=self_url, type="application/atom+xml;profile=opds-catalog")
    el(feed, "link", rel="start", href=base(req) + "catalog.xml", type="application/atom+xml;profile=opds-catalog")
    if formats:
        plain = {k: v for k, v in req.query.items() if k not in ("format", "access")}
        for group, key, values in (("قالب", "format", {f: FORMAT_LABEL[f] for f in formats} if len(formats) > 1 else {}),
                                   ("دسترسی", "access", {"free": "رایگان", "paid": "خریدنی"})):
            for value, label in values.items():
                href = self_url.split("?")[0] + "?" + urlencode(dict(plain, **{key: value}))
                el(feed, "link", rel="http://opds-spec.org/facet", href=href, title=label, opds_facetGroup=group,
                   **({"opds_activeFacet": "true"} if req.query.get(key) == value else {}))
    for nav_title, href in navigation:
        nav_entry(feed, nav_title, href)
    for group_title, href, group_rows in groups:
        for book in group_rows:
            entry(feed, book, (href, group_title))
    for book in rows:
        entry(feed, book)
    body = b'<?xml version="1.0" encoding="utf-8"?>\n' + ET.tostring(feed, encoding="utf-8")
    return Reply(body, content_type="application/atom+xml;profile=opds-catalog; charset=utf-8")


def filtered(con, req, formats):
    """Books of these formats, narrowed by the facet query (format, access)."""
    where, args = ["b.format IN (%s)" % ",".join("?" * len(formats))], list(formats)
    if req.query.get("format"):
        where.append("b.format = ?"), args.append(req.query["format"])
    if req.query.get("access") in ("free", "paid"):
        where.append("b.price_toman %s 0" % ("=" if req.query["access"] == "free" else ">"))
    return books(con, " AND ".join(where), args, "b.published DESC" if req.query.get("sort") == "new" else "b.id")


def shelf_rows(con, key):
    return con.execute("%s JOIN shelf_books s ON s.book_id = b.id WHERE s.shelf_key = ? ORDER BY s.position"
                       % BOOKS_SQL, (key,)).fetchall()


@route("/api/catalog.xml")
def main_catalog(req):
    with db(write=False) as con:
        shelves = con.execute("SELECT * FROM shelves ORDER BY position").fetchall()
        rows = filtered(con, req, ("text", "comic") if not req.query.get("format") else FORMATS)
        newest = books(con, "b.format IN ('text', 'comic')", order="b.published DESC LIMIT 3")
        b = base(req)
        navigation = [("کتاب‌های صوتی", b + "audio_catalog.php"), ("پادکست‌ها", b + "audio_catalog.php?kind=podcast")]
        navigation += [(s["title"], b + "showcase_catalog.php?shelf=" + quote(s["key"])) for s in shelves]
        groups = [] if req.query else [("تازه‌ترین‌ها", b + "catalog.xml?sort=new", newest)]
        return feed_reply(req, "کتابستان", rows, navigation, groups, FORMATS)


@route("/api/audio_catalog.php")
def audio_catalog(req):
    podcast = req.query.get("kind") == "podcast"
    formats = ("podcast",) if podcast else ("audio", "podcast")
    with db(write=False) as con:
        rows = filtered(con, req, formats)
    return feed_reply(req, "پادکست‌ها" if podcast else "کتاب‌های صوتی", rows, formats=formats)


@route("/api/book_catalog.php")
def book_catalog(req):
    with db(write=False) as con:
        book = book_by_id(con, req.get("book_id").lstrip("0"))
    if book is None:
        raise ApiError(404, "کتاب پیدا نشد.")
    return feed_reply(req, book["title"], [book])


@route("/api/showcase_catalog.php")
def showcase_catalog(req):
    with db(write=False) as con:
        shelf = con.execute("SELECT * FROM shelves WHERE key = ?", (req.get("shelf"),)).fetchone()
        if shelf is None:
            raise ApiError(404, "این قفسه وجود ندارد.")
        return feed_reply(req, shelf["title"], shelf_rows(con, shelf["key"]))


# --- JSON built from the catalog ------------------------------------------------------------

@route("/api/showcase.php")
def showcase(req):
    """Shelves narrowed to the books of the caller's feed (available_ids, leading zeros ignored)
    and of its format (text, audio, comic or podcast; "all" or none sent: every format)."""
    wanted = req.get("available_ids", None)
    wanted = {str(i).lstrip("0") for i in wanted} if isinstance(wanted, list) else None  # none sent: all
    kind = req.get("format", "all") or "all"
    sections = []
    with db(write=False) as con:
        for shelf in con.execute("SELECT * FROM shelves ORDER BY position").fetchall():
            rows = [b for b in shelf_rows(con, shelf["key"])
                    if (wanted is None or str(b["id"]) in wanted) and kind in ("all", b["format"])]
            if not rows:
                continue
            sections.append(dict(
                key=shelf["key"], title=shelf["title"], direction=shelf["direction"],
                speed_dp_per_second=shelf["speed_dp_per_second"], book_ids=[str(b["id"]) for b in rows],
                all_url=base(req) + "showcase_catalog.php?shelf=" + quote(shelf["key"]),
                banner={"title": rows[0]["title"], "image_url": cover_url(rows[0]),
                        "target_url": "https://books.example/api/share_book.php?book_id=%d" % rows[0]["id"]},
                banners=[]))
    return {"success": True, "sections": sections}


@route("/api/author_spotlights.php")
def author_spotlights(req):
    with db(write=False) as con:
        rows = con.execute("SELECT * FROM authors ORDER BY follower_count DESC LIMIT 15").fetchall()
    return {"success": True, "data": [
        dict(id=a["id"], slug=a["slug"], display_name=a["display_name"], legal_name=a["legal_name"],
             portrait_url="%sportrait-%s.png" % (CONTENT, a["slug"]), has_active_ring=bool(a["has_active_ring"]))
        for a in rows]}


@route("/api/prelaunch.php")
def prelaunch(req):
    """Every book with a release time: coming soon until then; a campaign banner for each."""
    with db(write=False) as con:
        rows = books(con, "b.release_at IS NOT NULL")
    out, campaigns = [], []
    for b in rows:
        soon = coming_soon(b)
        out.append(dict(id=str(b["id"]), app_id=str(b["id"]), is_coming_soon=soon, preorder_enabled=bool(b["preorder"]),
                        release_at=b["release_at"]))
        campaigns.append(dict(id=str(b["id"]), app_id=str(b["id"]), app=True, release_at=b["release_at"],
                              end_mode="hide", bg=b["color"], fg="#FFF8ED", image=cover_url(b), is_coming_soon=soon,
                              title_text=b["title"], end_text="منتشر شد؛ همین حالا بخوانید."))
    return {"success": True, "server_time": now(), "books": out, "campaigns": campaigns}


@route("/api/home_feed.php")
def home_feed(req):
    sections = []
    with db(write=False) as con:
        for kind, title in (("text", "تازه‌های متنی"), ("audio", "کتاب‌های صوتی"),
                            ("comic", "داستان‌های تصویری"), ("podcast", "پادکست‌ها")):
            items = [dict(id=b["id"], title=b["title"], cover=cover_url(b), author=b["author"], narrator=b["narrator"])
                     for b in books(con, "b.format = ?", (kind,), "b.published DESC")]
            sections.append(dict(title=title, content_type=kind, items=items))
    return {"success": True, "sections": sections}


@route("/api/share_book.php")
def share_book(req):
    with db(write=False) as con:
        b = book_by_id(con, req.get("book_id"))
    if b is None:
        raise ApiError(404, "کتاب پیدا نشد.")
    html = ('<!doctype html><html lang="fa" dir="rtl"><head><meta charset="utf-8"><title>{t}</title>'
            '<meta property="og:image" content="{c}"></head><body><img src="{c}" alt=""><h1>{t}</h1><p>{a}</p>'
            '<p>{d}</p><a href="https://books.example/api/book_catalog.php?book_id={i}">دیدن در کتابستان</a>'
            '</body></html>').format(t=escape(b["title"]), c=cover_url(b), a=escape(b["author"]),
                                     d=escape(b["description"]), i=b["id"])
    return Reply(html.encode("utf-8"), content_type="text/html; charset=utf-8")


@route("/api/about_page.php")
def about_page(req):
    return {"success": True, "about": {
        "title": "دربارهٔ کتابستان", "subtitle": "کتاب، صدا و داستان در یک جا",
        "body": "کتابستان فروشگاه و کتاب‌خوان کتاب‌های الکترونیکی و صوتی فارسی است.",
        "highlights_text": "• کتاب متنی، صوتی و کمیک\n• خرید امن و هدیه دادن کتاب\n• جامعهٔ کتاب‌خوانان",
        "website_url": "https://books.example/", "support_phone": "02100000000",
        "support_email": "support@books.example", "logo_url": CONTENT + "cover-1.png",
        "enamad_html": "<p style=\"text-align:center\">نماد اعتماد (نمونه)</p>"}}


# --- book community -------------------------------------------------------------------------

SETTINGS = dict(community_enabled=True, ratings_enabled=True, reviews_enabled=True, excerpts_enabled=True,
                max_excerpt_length=420)
SORTS = {"helpful": "helpful_count DESC, r.id DESC", "newest": "r.created_at DESC, r.id DESC",
         "highest": "r.rating DESC, r.id DESC", "lowest": "r.rating ASC, r.id DESC",
         "verified": "verified_purchase DESC, r.id DESC", "popular": "like_count DESC, e.id DESC"}
OWNED = ("EXISTS (SELECT 1 FROM owned_books o JOIN accounts ac ON ac.id = o.account_id"
         " WHERE ac.phone = %s.phone AND o.book_id = %s.book_id)")


def vote_count(kind, alias):
    return "(SELECT COUNT(*) FROM community_votes v WHERE v.kind = '%s' AND v.target_id = %s.id)" % (kind, alias)


def voted(kind, alias):
    return ("EXISTS (SELECT 1 FROM community_votes v WHERE v.kind = '%s' AND v.target_id = %s.id"
            " AND v.phone = ?)" % (kind, alias))


def list_reviews(con, book_id, phone, sort="helpful"):
    return [dict(r) for r in con.execute(
        "SELECT r.id, r.user_name, r.rating, r.title, r.text, r.has_spoiler, r.admin_reply, r.reading_progress,"
        " r.version_type, %s AS helpful_count, %s AS voted_helpful, %s AS verified_purchase FROM reviews r"
        " WHERE r.book_id = ? AND (r.moderation_status = 'approved' OR r.phone = ?) ORDER BY %s"
        % (vote_count("review", "r"), voted("review", "r"), OWNED % ("r", "r"), SORTS.get(sort, SORTS["helpful"])),
        (phone, book_id, phone)).fetchall()]


def list_excerpts(con, book_id, phone, sort="popular"):
    return [dict(e) for e in con.execute(
        "SELECT e.id, e.user_name, e.excerpt_text, e.is_official, e.chapter_title, %s AS like_count,"
        " %s AS liked, (e.phone = ? AND e.phone != '') AS is_mine FROM excerpts e WHERE e.book_id = ? AND e.visibility = 'public' ORDER BY %s"
        % (vote_count("excerpt", "e"), voted("excerpt", "e"), "e.created_at DESC, e.id DESC" if sort == "newest"
           else SORTS["popular"]), (phone, phone, book_id)).fetchall()]


def summary(con, book_id, phone):
    rated = con.execute("SELECT rating, recommend, text FROM reviews WHERE book_id = ? AND moderation_status = 'approved'",
                        (book_id,)).fetchall()
    ratings = [r["rating"] for r in rated if 1 <= r["rating"] <= 5]
    reviews, excerpts = list_reviews(con, book_id, phone), list_excerpts(con, book_id, phone)
    top_review = next((r for r in reviews if r["text"]), None)
    mine = con.execute("SELECT id, rating, title, text, moderation_status FROM reviews WHERE book_id = ? AND phone = ?",
                       (book_id, phone)).fetchone() if phone else None
    return dict(
        average_rating=round(sum(ratings) / len(ratings), 2) if ratings else 0.0, rating_count=len(ratings),
        star_counts={str(s): ratings.count(s) for s in range(5, 0, -1)},
        review_count=sum(1 for r in rated if r["text"]), excerpt_count=len(excerpts),
        recommend_percent=round(100 * sum(r["recommend"] for r in rated) / len(rated)) if rated else 0,
        top_review={"text": top_review["text"], "user_name": top_review["user_name"]} if top_review else None,
        top_excerpt={k: excerpts[0][k] for k in ("excerpt_text", "chapter_title")} if excerpts else None,
        my_review=dict(mine) if mine else None)


def member(con, req):
    """The posting account, known by phone alone (the app sends no session here)."""
    acc = account_by_phone(con, req.get("phone"))
    if acc is None:
        raise ApiError(200, "برای مشارکت ابتدا وارد حساب شوید.")
    return acc


def int_in(value, low, high, default=0):
    try:
        return min(max(int(value), low), high)
    except ValueError:
        return default


def my_excerpts(con, req, action, bid, phone):
    """The reader's own excerpts of a book: list, edit or delete one (only the poster's)."""
    if action == "my_excerpts":
        rows = con.execute(
            "SELECT e.id, e.excerpt_text, e.chapter_title, s.source_progress, s.locator_json, e.created_at, s.updated_at"
            " FROM excerpts e LEFT JOIN excerpt_sources s ON s.excerpt_id = e.id WHERE e.book_id = ? AND e.phone = ?"
            " ORDER BY e.created_at DESC, e.id DESC", (bid, phone)).fetchall()
        stamp = lambda t: time.strftime("%Y-%m-%d %H:%M", time.localtime(t)) if t else None
        return dict(success=True, message="", excerpts=[
            dict(r, created_at=stamp(r["created_at"]), updated_at=stamp(r["updated_at"])) for r in rows])
    eid = req.get("excerpt_id")
    if con.execute("SELECT 1 FROM excerpts WHERE id = ? AND book_id = ? AND phone = ?", (eid, bid, phone)).fetchone() is None:
        return fail("این بریده پیدا نشد.")
    if action == "delete_my_excerpt":
        con.execute("DELETE FROM excerpts WHERE id = ?", (eid,))
        con.execute("DELETE FROM excerpt_sources WHERE excerpt_id = ?", (eid,))
        return {"success": True, "message": "بریده حذف شد."}
    text = req.get("excerpt_text")
    if not 10 <= len(text) <= SETTINGS["max_excerpt_length"]:
        return fail("بریده باید بین ۱۰ تا ۴۲۰ نویسه باشد.")
    con.execute("UPDATE excerpts SET excerpt_text = ?, chapter_title = ? WHERE id = ?", (text, req.get("chapter_title"), eid))
    con.execute("INSERT INTO excerpt_sources (excerpt_id, updated_at) VALUES (?, ?)"
                " ON CONFLICT (excerpt_id) DO UPDATE SET updated_at = excluded.updated_at", (eid, now()))
    return {"success": True, "message": "بریده ویرایش شد."}


@route("/api/book_community.php")
def book_community(req):
    action, phone = req.get("action"), req.get("phone")
    with db() as con:
        book = book_by_id(con, req.get("book_id"))
        if book is None:
            return fail("کتاب پیدا نشد.")
        bid = book["id"]
        if action in ("summary", "reviews", "excerpts"):
            out = dict(success=True, settings=SETTINGS, summary=summary(con, bid, phone))
            if action != "summary":
                out[action] = (list_reviews if action == "reviews" else list_excerpts)(con, bid, phone, req.get("sort"))
            else:
                out["book"] = dict(id=bid, title=book["title"], cover_url=cover_url(book))
            return out
        if action in ("my_excerpts", "update_my_excerpt", "delete_my_excerpt"):
            return my_excerpts(con, req, action, bid, member(con, req)["phone"])
        if action not in ("submit_review", "submit_excerpt", "vote_review", "vote_excerpt"):
            return fail("درخواست نامعتبر است.")
        acc = member(con, req)
        name = acc["name"] or "خواننده"
        if action == "submit_review":
            rating, text, title = int_in(req.get("rating"), 0, 5), req.get("text"), req.get("title")
            if not 1 <= rating <= 5 and not text:
                return fail("متن نظر را بنویسید یا از یک تا پنج ستاره انتخاب کنید.")
            con.execute(
                "INSERT INTO reviews (book_id, phone, user_name, rating, title, text, review_type, recommend, has_spoiler,"
                " version_type, reading_progress, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT (book_id, phone)"
                " DO UPDATE SET (user_name, rating, title, text, review_type, recommend, has_spoiler, version_type,"
                " reading_progress, created_at) = (excluded.user_name, excluded.rating, excluded.title, excluded.text,"
                " excluded.review_type, excluded.recommend, excluded.has_spoiler, excluded.version_type,"
                " excluded.reading_progress, excluded.created_at)",
                (bid, acc["phone"], name, rating, title, text, req.get("review_type") or "short",
                 int(req.get("recommend") == "1"), int(req.get("has_spoiler") == "1"),
                 req.get("version_type") or "digital", int_in(req.get("reading_progress"), 0, 100), now()))
            return {"success": True, "message": "نظر شما ثبت شد."}
        if action == "submit_excerpt":
            text = req.get("excerpt_text")
            if not 10 <= len(text) <= SETTINGS["max_excerpt_length"]:
                return fail("بریده باید بین ۱۰ تا ۴۲۰ نویسه باشد.")
            eid = con.execute("INSERT INTO excerpts (book_id, phone, user_name, excerpt_text, chapter_title, created_at,"
                              " visibility) VALUES (?,?,?,?,?,?,?)", (bid, acc["phone"], name, text, req.get("chapter_title"),
                                                                     now(), req.get("visibility") or "public")).lastrowid
            if req.get("source") == "reader":
                con.execute("INSERT INTO excerpt_sources (excerpt_id, source_progress, locator_json) VALUES (?,?,?)",
                            (eid, req.get("source_progress") or None, req.get("locator_json") or None))
            return {"success": True, "message": "بریده ثبت شد.", "excerpt_id": eid}
        kind, table, key = (("review", "reviews", "comment_id") if action == "vote_review"
                            else ("excerpt", "excerpts", "excerpt_id"))
        target = con.execute("SELECT phone FROM %s WHERE id = ? AND book_id = ?" % table,
                             (req.get(key), bid)).fetchone()
        if target is None:
            return fail("این مورد پیدا نشد.")
        if target["phone"] == acc["phone"]:
            return fail("به نوشتهٔ خودتان نمی‌توانید رأی دهید.")
        if req.get("remove") == "1":
            con.execute("DELETE FROM community_votes WHERE kind = ? AND target_id = ? AND phone = ?",
                        (kind, req.get(key), acc["phone"]))
            return {"success": True, "message": "رأی شما برداشته شد."}
        con.execute("INSERT OR IGNORE INTO community_votes VALUES (?, ?, ?)", (kind, req.get(key), acc["phone"]))
        return {"success": True, "message": "رأی شما ثبت شد."}
