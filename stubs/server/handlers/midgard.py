"""Stand-in for the app's backend, for local runs and tests: the Midgard game.

Callers: midgard/MidgardApi through MidgardRepository (Retrofit form POSTs to
app-backend.example/api/midgard_api.php and midgard_asset_manifest.php), MidgardAssetCache (GET of
each asset on cdn.example), GameRuntimeClient (form POST library-app.example/api/game_runtime.php:
config, markers, legacy_manifest), MidgardRecordedNarrator (GET of the clips on
audio.example/api/game_runtime.php?clip=...) and ScenarioGameActivity (WebView POST to
gamehost.example/api/game_runtime.php, action=portal). The three game_runtime.php hosts share one
path, so that handler tells them apart by Host.

Every midgard_api.php action answers the whole game envelope (player, phase1, entry, factions,
faction, team_objective, campaign, competition, phase2, my_artifacts ...) plus what the action
adds (rewards, claimed_artifact, already_* flags). A refused step is 200 with success false.

Billing: the Last-Soldier entry is paid through the card checkout (another area). Until a test
sets midgard_players.entry_paid = 1 directly, entry.access_granted stays false and stage one and
the quest stay closed.

Media: placeholder PNGs (one solid shape each) and WAV clips are generated at start into
run/cdn/ and run/clips/ and served from there; sha256 and size in the manifests are of those
files. The asset cache takes only webp/png/ogg/mpeg, so the asset manifest lists images only.
"""

import hashlib
import io
import json
import math
import os
import struct
import wave
import zlib
from html import escape

from server import ApiError, Reply, db, new_token, now, path, require_session, route

from .account import award, dispatch, fail, rank_path, stamp, totals, wallet_balance

SCHEMA = """
-- Switches and fixed values; tests change them with UPDATE. scenario_requires_entry '' means the
-- runtime config has no scenario (a value diverts the phase-one screen to the web game). The
-- carrier books are EPUBs of the catalog (catalog.py): the free book 2 and book 1.
CREATE TABLE IF NOT EXISTS midgard_settings (key TEXT PRIMARY KEY, value TEXT NOT NULL);
INSERT OR IGNORE INTO midgard_settings VALUES
 ('enabled', '1'), ('phase2_enabled', '1'), ('narration_mode', 'recorded'), ('scenario_requires_entry', ''),
 ('entry_price_toman', '49000'),
 ('starter_publication_identifier', 'urn:ketabestan:book:2'), ('starter_book_title', 'شب‌های کویر'),
 ('starter_target', '0.35'),
 ('royal_publication_identifier', 'urn:ketabestan:book:1'), ('royal_book_title', 'باغ آینه‌ها'),
 ('royal_target', '0.5'), ('phase2_threshold_per_type', '3'), ('competition_target', '3');

-- The factions of the Hall of Pacts; DARKNESS is not joinable.
CREATE TABLE IF NOT EXISTS midgard_factions (
    code              TEXT PRIMARY KEY,
    sort              INTEGER NOT NULL,
    title             TEXT NOT NULL,
    joinable          INTEGER NOT NULL,
    artifact_singular TEXT NOT NULL,
    artifact_plural   TEXT NOT NULL,
    team_goal_target  INTEGER NOT NULL
);
INSERT OR IGNORE INTO midgard_factions VALUES
 ('KINGDOM', 1, 'خاندان پادشاهی', 1, 'پارهٔ مهر سلطنتی', 'پاره‌های مهر سلطنتی', 12),
 ('ZANAHREH', 2, 'خاندان زِناهره', 1, 'تکهٔ نقشهٔ وارونه', 'تکه‌های نقشهٔ وارونه', 12),
 ('SAAR', 3, 'ثارهای باستانی', 1, 'کلید آبی', 'کلیدهای آبی', 12),
 ('UNALIGNED_JINN', 4, 'قبیله جن‌های غیرمتحد', 1, 'نام راستین نگهبان', 'نام‌های راستین نگهبانان', 12),
 ('AUTUMN', 5, 'فرقه پاییزی', 1, 'نشان نفوذ', 'نشان‌های نفوذ', 12),
 ('NABAT', 6, 'فرقه نبات', 1, 'گرهٔ ریشهٔ حافظه', 'گره‌های ریشهٔ حافظه', 12),
 ('FOREST_JINN', 7, 'قبیله جن‌های جنگلی', 1, 'سوزن قطب‌نمای زنده', 'سوزن‌های قطب‌نمای زنده', 12),
 ('DARKNESS', 8, 'فرقه تاریکی', 0, 'حلقهٔ زنجیر سیاه', 'حلقه‌های زنجیر سیاه', 12);

-- One row per player. phase1_state / phase2_state hold the MidgardPhase1State / MidgardPhase2State
-- names. entry_paid is the billing flag (0 until a test sets 1). claim tokens are one-use.
CREATE TABLE IF NOT EXISTS midgard_players (
    account_id           INTEGER PRIMARY KEY REFERENCES accounts(id),
    codename             TEXT NOT NULL DEFAULT '',
    current_phase        INTEGER NOT NULL DEFAULT 1,
    phase1_state         TEXT NOT NULL DEFAULT 'P1_GATE_AVAILABLE',
    intro_accepted       INTEGER NOT NULL DEFAULT 0,
    entry_paid           INTEGER NOT NULL DEFAULT 0,
    faction_code         TEXT REFERENCES midgard_factions(code),
    faction_joined_at    INTEGER,
    bound_publication    TEXT,
    bound_title          TEXT,
    target_progression   REAL,
    claim_token          TEXT,
    phase2_state         TEXT NOT NULL DEFAULT 'P2_AVAILABLE',
    witness_type         TEXT,
    p2_bound_publication TEXT,
    p2_bound_title       TEXT,
    p2_target            REAL,
    p2_claim_token       TEXT,
    p2_opened_at         INTEGER,
    p2_assigned_at       INTEGER,
    p2_claimed_at        INTEGER,
    p2_milestone_seen_at INTEGER,
    created_at           INTEGER NOT NULL
);

-- Everything a player found: the phase-1 fragment (artifact_type 'FRAGMENT') and phase-2
-- witnesses (artifact_type = witness type). Team progress counts these per faction.
CREATE TABLE IF NOT EXISTS midgard_artifacts (
    id                 INTEGER PRIMARY KEY,
    account_id         INTEGER NOT NULL REFERENCES accounts(id),
    faction_code       TEXT NOT NULL,
    artifact_type      TEXT NOT NULL,
    source_type        TEXT NOT NULL,        -- book | world
    source_publication TEXT,
    source_progression REAL,
    claimed_at         INTEGER NOT NULL
);

-- Competition shares: one per player and stage; choice_code A/B/C or FINAL.
CREATE TABLE IF NOT EXISTS midgard_competition_acts (
    account_id   INTEGER NOT NULL REFERENCES accounts(id),
    stage_code   TEXT NOT NULL,
    faction_code TEXT NOT NULL,
    choice_code  TEXT NOT NULL,
    at           INTEGER NOT NULL,
    PRIMARY KEY (account_id, stage_code)
);

-- Hidden-story markers (game_runtime.php markers): shown while the reader of book is inside
-- [from_progress, to_progress]; id is the portal's stage_id.
CREATE TABLE IF NOT EXISTS midgard_markers (
    id            INTEGER PRIMARY KEY,
    book          TEXT NOT NULL,
    from_progress REAL NOT NULL,
    to_progress   REAL NOT NULL,
    title         TEXT NOT NULL,
    body          TEXT NOT NULL
);
INSERT OR IGNORE INTO midgard_markers VALUES
 (1, 'urn:ketabestan:book:2', 0.0, 0.3, 'ردپای سرباز', 'سرباز پیش از تو از همین صفحه گذشته است.');
"""

P1 = ["P1_GATE_AVAILABLE", "P1_INTRO_SEEN", "P1_PLAYER_INITIALIZED", "P1_FIRST_QUEST_ASSIGNED",
      "P1_FRAGMENT_VISIBLE", "P1_FRAGMENT_CLAIMED", "P1_ANOMALY_INSPECTED", "P1_COMPLETE"]
ADVANCE = {"intro_seen": 1, "player_initialized": 2, "quest_assigned": 3, "fragment_visible": 4,
           "anomaly_seen": 6, "complete": 7}
WITNESSES = {  # type: (title, source kind, mission title, mission body)
    "ROYAL_RECORD": ("سند سلطنتی", "book", "سند را در باغ آینه‌ها پیدا کن",
                     "باغ آینه‌ها را بخوان تا سند مهرشده آشکار شود."),
    "BATTLEFIELD_TRACE": ("ردّ میدان نبرد", "world", "ردّ نبرد را مهر کن",
                          "نشان روشن را لمس کن و نگه دار تا ردّ نبرد ثبت شود."),
    "FORGOTTEN_ECHO": ("پژواک فراموش‌شده", "world", "پژواک را بشنو",
                       "نشان روشن را لمس کن و نگه دار تا پژواک ثبت شود."),
}
STAGES = [  # code, title, eyebrow, action type, options, story, completion
    ("GATE", "دروازهٔ مهر", "گام نخست", "choice", ("A", "B", "C"),
     "دروازه سه قفل دارد و هر فرقه باید هر سه را بیازماید.", "دروازه گشوده شد."),
    ("ARCHIVE", "بایگانی سوخته", "گام دوم", "reading", ("A", "B", "C"),
     "تنها کسانی که پاره‌ای یافته‌اند می‌توانند برگ‌های سوخته را بخوانند.", "بایگانی خوانده شد."),
    ("VAULT", "درِ خزانه", "گام پایانی", "final", ("FINAL",),
     "همهٔ پاره‌ها در برابر درِ خزانه گرد می‌آیند.", "خزانه بیدار شد."),
]
LANES = {"A": "راه مهر", "B": "راه نقشه", "C": "راه نام", "FINAL": "ثبت سهم پایانی"}


# --- generated media ------------------------------------------------------------------------

FILES = {}  # served path -> (bytes, mime)


def png_bytes(w, h, bg, fg, shape):
    """An RGB PNG of one solid shape (circle, diamond or band) on a plain background."""
    def inside(x, y):
        dx, dy = abs(x - w / 2) / (w / 2), abs(y - h / 2) / (h / 2)
        return {"circle": dx * dx + dy * dy < 0.4, "diamond": dx + dy < 0.7, "band": dy < 0.25}[shape]
    raw = b"".join(b"\0" + b"".join(bytes(fg if inside(x, y) else bg) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav_bytes(seconds, freq):
    """A mono 8 kHz 16-bit sine tone with soft ends."""
    rate, n = 8000, int(8000 * seconds)
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * min(1, i / 400, (n - i) / 400)
                                                      * math.sin(2 * math.pi * freq * i / rate))) for i in range(n)))
    return out.getvalue()


def serve_file(req):
    data, mime = FILES[req.path]
    return Reply(data, content_type=mime)


def publish(served, data, mime):
    """Writes a generated file under run/cdn and serves it at that path on every host."""
    FILES[served] = (data, mime)
    target = path("cdn" + served)
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, "wb") as f:
        f.write(data)
    route(served)(serve_file)
    return hashlib.sha256(data).hexdigest(), len(data)


def make_assets():
    """The asset manifest's entries: (key, scope, policy, url, sha256, size)."""
    colours = [(200, 160, 90), (90, 140, 210), (160, 90, 190), (80, 170, 120), (210, 110, 70), (220, 200, 120)]
    specs = [("last_soldier_intro_%02d" % i, "phase1", "circle") for i in range(1, 7)]
    specs += [("last_soldier_stage1_%02d" % i, "phase1", "diamond") for i in range(1, 7)]
    specs += [("midgard_hall", "core", "band"), ("phase2_dossier", "phase2", "diamond")]
    specs += [("faction_%s_emblem" % c.lower(), "faction_" + c.lower(), "circle") for c in
              ("KINGDOM", "ZANAHREH", "SAAR", "UNALIGNED_JINN", "AUTUMN", "NABAT", "FOREST_JINN", "DARKNESS")]
    assets = []
    for i, (key, scope, shape) in enumerate(specs):
        served = "/midgard/%s__v1.png" % key
        sha, size = publish(served, png_bytes(96, 54, (16, 27, 44), colours[i % 6], shape), "image/png")
        assets.append(dict(key=key, version="v1", scope=scope, mime_type="image/png", url="https://cdn.example" + served,
                           sha256=sha, size_bytes=size, download_policy="PRELOAD", ephemeral=False))
    for served in ("/podcasts/producer_1.png", "/podcasts/producer_2.png", "/authors/sara-rahimi.png",
                   "/authors/midgard-scribe.png"):
        publish(served, png_bytes(64, 64, (240, 236, 248), colours[len(served) % 6], "circle"), "image/png")
    return assets


ASSETS = make_assets()


# --- state ----------------------------------------------------------------------------------

def settings(con):
    return {r["key"]: r["value"] for r in con.execute("SELECT * FROM midgard_settings")}


def player(con, acc):
    con.execute("INSERT OR IGNORE INTO midgard_players (account_id, created_at) VALUES (?, ?)", (acc["id"], now()))
    return con.execute("SELECT * FROM midgard_players WHERE account_id = ?", (acc["id"],)).fetchone()


def update(con, acc, **values):
    player(con, acc)  # a first action (entry_accept) may come before any row exists
    con.execute("UPDATE midgard_players SET %s WHERE account_id = ?" % ", ".join(k + " = ?" for k in values),
                list(values.values()) + [acc["id"]])


def same_book(a, b):
    return (a or "").strip().lower() == (b or "").strip().lower() != ""


def progression(req, name):
    try:
        return float(req.get(name))
    except ValueError:
        raise ApiError(200, "پیشرفت مطالعه نامعتبر است.")


def faction_rows(con):
    return con.execute("SELECT f.*, (SELECT COUNT(*) FROM midgard_players p WHERE p.faction_code = f.code) AS members,"
                       " (SELECT COUNT(*) FROM midgard_artifacts a WHERE a.faction_code = f.code"
                       " AND a.artifact_type = 'FRAGMENT') AS found FROM midgard_factions f ORDER BY sort").fetchall()


def faction_json(f):
    return {"code": f["code"], "title": f["title"], "joinable": bool(f["joinable"]), "visual_key": "faction_%s_emblem" % f["code"].lower(),
            "member_count": f["members"], "team_goal_title": "گردآوری " + f["artifact_plural"],
            "team_goal_progress": f["found"], "team_goal_target": f["team_goal_target"],
            "team_goal_unit": f["artifact_plural"], "artifact_type_code": f["code"] + "_ARTIFACT",
            "artifact_singular": f["artifact_singular"], "artifact_plural": f["artifact_plural"]}


def artifact_json(a, title):
    return {"campaign_code": "LAST_SOLDIER", "faction_code": a["faction_code"], "artifact_type_code": a["artifact_type"],
            "artifact_code": "%s-%d" % (a["artifact_type"], a["id"]), "artifact_number": a["id"], "artifact_title": title,
            "source_type": a["source_type"], "source_publication_identifier": a["source_publication"],
            "source_progression": a["source_progression"], "claimed_at": stamp(a["claimed_at"])}


def matrix(con, p, s):
    threshold = int(s["phase2_threshold_per_type"])
    items = []
    for code, w in WITNESSES.items():
        count = con.execute("SELECT COUNT(*) FROM midgard_artifacts WHERE faction_code = ? AND artifact_type = ?",
                            (p["faction_code"] or "", code)).fetchone()[0]
        items.append({"code": code, "title": w[0], "visual_key": code.lower(), "count": count, "target": threshold,
                      "complete": count >= threshold})
    return {"threshold_per_type": threshold, "items": items, "milestone_reached": all(i["complete"] for i in items)}


def completed_types(con, acc):
    return [r[0] for r in con.execute("SELECT DISTINCT artifact_type FROM midgard_artifacts WHERE account_id = ?"
                                      " AND artifact_type != 'FRAGMENT' ORDER BY id", (acc["id"],))]


def phase2_json(con, acc, p, s):
    m = matrix(con, p, s)
    if p["phase2_state"] in ("P2_WITNESS_CLAIMED", "P2_WAITING_TEAM") and m["milestone_reached"]:
        update(con, acc, phase2_state="P2_MILESTONE_UNLOCKED")
        p = player(con, acc)
    w = WITNESSES.get(p["witness_type"])
    done = completed_types(con, acc)
    return {"enabled": s["phase2_enabled"] == "1", "state": p["phase2_state"], "witness_type": p["witness_type"],
            "witness_code": p["witness_type"],
            "witness": w and {"title": w[0], "source_kind": w[1], "mission_title": w[2], "mission_body": w[3],
                              "visual_key": p["witness_type"].lower()},
            "bound_publication_identifier": p["p2_bound_publication"], "bound_book_title": p["p2_bound_title"],
            "target_progression": p["p2_target"], "claim_token": p["p2_claim_token"],
            "royal_book": {"ready": True, "publication_identifier": s["royal_publication_identifier"],
                           "book_title": s["royal_book_title"], "source": "royal"},
            "team_matrix": m, "opened_at": p["p2_opened_at"] and stamp(p["p2_opened_at"]),
            "assigned_at": p["p2_assigned_at"] and stamp(p["p2_assigned_at"]),
            "witness_claimed_at": p["p2_claimed_at"] and stamp(p["p2_claimed_at"]),
            "milestone_seen_at": p["p2_milestone_seen_at"] and stamp(p["p2_milestone_seen_at"]),
            "completed_witness_types": done,
            "can_request_next_witness": p["phase2_state"] == "P2_WAITING_TEAM" and len(done) < len(WITNESSES)}


def stage_progress(con, s, code, faction):
    acts = con.execute("SELECT choice_code, at FROM midgard_competition_acts WHERE stage_code = ? AND faction_code = ?"
                       " ORDER BY at", (code, faction)).fetchall()
    target, stage = int(s["competition_target"]), next(st for st in STAGES if st[0] == code)
    lanes = {c: sum(a[0] == c for a in acts) for c in "ABC"}
    minimum = 0 if stage[3] == "final" else 1
    complete = len(acts) >= target and all(v >= minimum for v in lanes.values())
    return {"code": faction, "progress": len(acts), "target": target, "lane_a": lanes["A"], "lane_b": lanes["B"],
            "lane_c": lanes["C"], "lane_minimum": minimum, "complete": complete,
            "percent": min(100, 100 * len(acts) // target), "finished": acts[-1][1] if complete else None}


def competition_json(con, acc, p, s):
    factions = faction_rows(con)
    joinable = [f for f in factions if f["joinable"]]
    board, per = [], {}
    for f in factions:
        per[f["code"]] = [stage_progress(con, s, st[0], f["code"]) for st in STAGES]
        done = sum(x["complete"] for x in per[f["code"]])
        board.append({"code": f["code"], "title": f["title"], "score": sum(x["progress"] for x in per[f["code"]]),
                      "done": done, "finished_at": stamp(per[f["code"]][-1]["finished"]) if done == len(STAGES) else None,
                      "joinable": bool(f["joinable"]), "locked": not f["joinable"], "own": f["code"] == p["faction_code"]})
    board.sort(key=lambda b: (b["locked"], -b["done"], b["finished_at"] or "~", -b["score"]))
    for i, b in enumerate(board):
        b["rank"] = i + 1
    own = per.get(p["faction_code"]) or per[joinable[0]["code"]]
    active = next((st[0] for st, x in zip(STAGES, own) if not x["complete"]), None)
    stages = []
    for order, st in enumerate(STAGES):
        mine = own[order]
        stages.append({"stage_code": st[0], "stage_order": order + 1, "title": st[1], "eyebrow": st[2],
                       "story_text": st[5], "completion_text": st[6], "action_type": st[3],
                       "state": "completed" if mine["complete"] else "open" if st[0] == active else "locked",
                       "percent": mine["percent"], "target_per_faction": mine["target"],
                       "lane_minimum": mine["lane_minimum"], "reward_xp": 20, "reward_points": 10,
                       "factions": [dict({k: v for k, v in per[f["code"]][order].items() if k != "finished"}, title=f["title"],
                                         joinable=True, locked=False, own=f["code"] == p["faction_code"]) for f in joinable]})
    mission = None
    if active:
        st = next(x for x in STAGES if x[0] == active)
        act = con.execute("SELECT choice_code FROM midgard_competition_acts WHERE account_id = ? AND stage_code = ?",
                          (acc["id"], active)).fetchone()
        reading_ok = st[3] != "reading" or totals_fragments(con, acc) > 0
        mission = {"stage_code": active, "stage_title": st[1], "mission_title": st[1], "mission_body": st[5],
                   "action_type": st[3], "requires_reading": st[3] == "reading",
                   "can_act": bool(p["faction_code"]) and act is None and reading_ok,
                   "already_contributed": act is not None, "choice_code": act and act[0],
                   "options": [{"code": c, "label": LANES[c]} for c in st[4]],
                   "action_label": "ثبت سهم", "reveal_line": st[6] if act else None}
    winner = board[0] if board[0]["finished_at"] else None
    percent = sum(min(x["progress"], x["target"]) * 100 // x["target"] for f in joinable for x in per[f["code"]])
    return {"installed": True, "campaign_code": "LAST_SOLDIER", "title": "مسابقهٔ آخرین سرباز",
            "story_hook": "فرقه‌ها برای گشودن خزانه رقابت می‌کنند.", "status": "complete" if winner else "active",
            "active_stage_code": active, "world_percent": percent // (len(joinable) * len(STAGES)),
            "campaign_complete": winner is not None, "darkness_status": "فرقه تاریکی هنوز مهر شده است.",
            "fairness_note": "پیشتازی بر پایهٔ درصد پیشرفت است، نه جمعیت خام.", "stages": stages,
            "scoreboard": [{k: b[k] for k in ("code", "title", "score", "rank", "finished_at", "joinable", "locked", "own")}
                           for b in board],
            "my_mission": mission, "my_artifact_count": con.execute(
                "SELECT COUNT(*) FROM midgard_artifacts WHERE account_id = ?", (acc["id"],)).fetchone()[0],
            "ending": winner and {"title": "خزانه بیدار شد", "body": "نخستین فرقه به درِ خزانه رسید.",
                                  "next_gate": "دوران دوم", "winner_code": winner["code"],
                                  "winner_title": winner["title"], "winner_reason": "نخستین فرقه‌ای که هر سه گام را کامل کرد."}}


def totals_fragments(con, acc):
    return con.execute("SELECT COUNT(*) FROM midgard_artifacts WHERE account_id = ? AND artifact_type = 'FRAGMENT'",
                       (acc["id"],)).fetchone()[0]


def envelope(con, acc, **extra):
    """The whole game state of acc, as MidgardResponse reads it."""
    s, p = settings(con), player(con, acc)
    factions = faction_rows(con)
    own = next((f for f in factions if f["code"] == p["faction_code"]), None)
    rank = P1.index(p["phase1_state"])
    fragments = totals_fragments(con, acc)
    names = {f["code"]: f["artifact_singular"] for f in factions}
    arts = con.execute("SELECT * FROM midgard_artifacts WHERE account_id = ? ORDER BY id", (acc["id"],)).fetchall()
    frag = next((a for a in arts if a["artifact_type"] == "FRAGMENT"), None)
    found = sum(f["found"] for f in factions if f["joinable"])
    goal = sum(f["team_goal_target"] for f in factions if f["joinable"])
    reply = {
        "success": True, "api_version": "stand-in-1", "enabled": s["enabled"] == "1", "setup_required": False,
        "player": {"user_id": acc["id"], "codename": p["codename"] or None, "current_phase": p["current_phase"],
                   "current_state": p["phase1_state"], "prophecy_fragment_count": fragments},
        "phase1": {"state": p["phase1_state"], "bound_publication_identifier": p["bound_publication"],
                   "bound_book_title": p["bound_title"], "target_progression": p["target_progression"]},
        "claim_token": p["claim_token"],
        "starter": {"ready": rank >= 3, "publication_identifier": s["starter_publication_identifier"],
                    "book_title": s["starter_book_title"], "source": "starter"},
        "factions": [faction_json(f) for f in factions],
        "faction": own and {"code": own["code"], "title": own["title"], "joined_at": stamp(p["faction_joined_at"])},
        "faction_gate_required": bool(p["intro_accepted"]) and own is None,
        "team_objective": own and {"objective_code": own["code"] + "_ASSEMBLY", "title": "گردآوری " + own["artifact_plural"],
                                   "description": "اعضای فرقه با هم " + own["artifact_plural"] + " را گرد می‌آورند.",
                                   "progress_value": own["found"], "target_value": own["team_goal_target"],
                                   "unit_label": own["artifact_plural"],
                                   "status": "complete" if own["found"] >= own["team_goal_target"] else "active"},
        "entry": {"installed": True, "enabled": True, "intro_accepted": bool(p["intro_accepted"]),
                  "access_granted": bool(p["entry_paid"]), "price_toman": int(s["entry_price_toman"]),
                  "wallet_balance_toman": wallet_balance(con, acc["id"]),
                  "message": None if p["entry_paid"] else "ورود به نبرد با پرداخت کارت شخصیت گشوده می‌شود.",
                  "rank_path": rank_path(totals(con, acc["id"])[1])},
        "campaign": {"campaign_code": "LAST_SOLDIER", "season_code": "S1", "title": "آخرین سرباز",
                     "story_hook": "پاره‌های پیشگویی در کتاب‌ها پنهان‌اند.", "status": "active",
                     "global_progress": found, "global_target": goal, "global_percent": min(100, 100 * found // goal),
                     "ready_for_convergence": found >= goal},
        "competition": competition_json(con, acc, p, s),
        "my_artifacts": [artifact_json(a, names.get(a["faction_code"]) if a["artifact_type"] == "FRAGMENT"
                                       else WITNESSES[a["artifact_type"]][0]) for a in arts],
        "phase2_available": p["current_phase"] >= 2 and s["phase2_enabled"] == "1",
        "phase2": phase2_json(con, acc, p, s),
    }
    if frag:
        reply["fragment"] = {"fragment_code": "PROPHECY-%d" % frag["id"], "fragment_type": "PROPHECY",
                             "title": "پارهٔ نخست پیشگویی", "fragment_text": "آن‌که آخر می‌ایستد، نخستین در را می‌گشاید.",
                             "source_publication_identifier": frag["source_publication"],
                             "source_book_title": p["bound_title"], "source_progression": frag["source_progression"],
                             "claimed_at": stamp(frag["claimed_at"])}
        reply["fragment_lore_status"] = "GAME_LORE_ONLY"
    reply.update(extra)
    return reply


# --- midgard_api.php actions ----------------------------------------------------------------

def a_status(con, acc, req):
    return envelope(con, acc)


def a_entry_accept(con, acc, req):
    update(con, acc, intro_accepted=1)
    return envelope(con, acc, message="پیمان ورود پذیرفته شد.")


def ensure_codename(con, acc, p):
    if not p["codename"]:
        update(con, acc, codename="سرباز %04d" % (1000 + acc["id"]))


def a_advance(con, acc, req):
    event = req.get("event")
    target, p = ADVANCE.get(event), player(con, acc)
    if target is None:
        return fail("رویداد میدگارد نامعتبر است.")
    rank = P1.index(p["phase1_state"])
    if rank >= target:
        return envelope(con, acc, message="این گام قبلاً ثبت شده است.")
    if rank != target - 1:
        return fail("ابتدا گام پیشین را کامل کن.")
    if event == "quest_assigned" and not (p["faction_code"] and p["entry_paid"]):
        return fail("پیش از مأموریت، پیمان فرقه و ورودی نبرد لازم است.", faction_gate_required=not p["faction_code"])
    if event == "fragment_visible":
        if not p["bound_publication"]:
            return fail("کتاب حامل هنوز ثبت نشده است.")
        update(con, acc, claim_token=new_token())
    if event == "player_initialized":
        ensure_codename(con, acc, p)
    update(con, acc, phase1_state=P1[target], **({"current_phase": 2} if event == "complete" else {}))
    return envelope(con, acc)


def a_stage_one_start(con, acc, req):
    p = player(con, acc)
    if not p["entry_paid"]:
        return fail("ورودی نبرد هنوز پرداخت نشده است.")
    if not p["faction_code"]:
        return fail("ابتدا به یکی از فرقه‌ها بپیوند.", faction_gate_required=True)
    ensure_codename(con, acc, p)
    if P1.index(p["phase1_state"]) < 3:
        update(con, acc, phase1_state="P1_FIRST_QUEST_ASSIGNED")
    return envelope(con, acc, message="مأموریت نخست آغاز شد.")


def a_join_faction(con, acc, req):
    code, p = req.get("faction_code").upper(), player(con, acc)
    f = con.execute("SELECT * FROM midgard_factions WHERE code = ?", (code,)).fetchone()
    if f is None:
        return fail("این فرقه وجود ندارد.")
    if not f["joinable"]:
        return fail("پیوستن به این فرقه هنوز ممکن نیست.", faction_locked=True)
    if p["faction_code"]:
        if p["faction_code"] != code:
            return fail("پیمان تو پیش‌تر با فرقهٔ دیگری بسته شده است.", already_joined=True)
        return envelope(con, acc, already_joined=True, message="پیمان تو از پیش بسته شده است.")
    update(con, acc, faction_code=code, faction_joined_at=now())
    return envelope(con, acc, message="پیمان با " + f["title"] + " بسته شد.")


def bind(con, acc, req, phase2):
    """bind_book / bind_phase2_book: the reader's book becomes the carrier when it is the one the
    quest names; the target sits a little ahead of where the reader is."""
    s, p = settings(con), player(con, acc)
    pub, title, at = req.get("publication_identifier"), req.get("book_title"), progression(req, "current_progression")
    prefix, want = ("p2_", "royal") if phase2 else ("", "starter")
    if phase2 and (p["phase2_state"] not in ("P2_WITNESS_ASSIGNED", "P2_WITNESS_VISIBLE") or p["witness_type"] != "ROYAL_RECORD"):
        return fail("شاهد کتابی به تو سپرده نشده است.")
    if not phase2 and p["phase1_state"] not in ("P1_FIRST_QUEST_ASSIGNED", "P1_FRAGMENT_VISIBLE"):
        return fail("مأموریت کتاب حامل هنوز فعال نیست.")
    bound = p[prefix + "bound_publication"]
    if bound:
        if same_book(bound, pub):
            return envelope(con, acc, message="کتاب حامل از پیش ثبت شده است.")
        return fail("این کتاب، کتاب حامل تو نیست.", book_mismatch=True, bound_publication_identifier=bound)
    if not (same_book(pub, s[want + "_publication_identifier"]) or same_book(title, s[want + "_book_title"])):
        return fail("این کتاب، کتاب حامل مأموریت نیست.", book_mismatch=True, starter_book_mismatch=not phase2)
    target = round(min(0.95, max(float(s[want + "_target"]), at + 0.02)), 4)
    cols = ("p2_bound_publication", "p2_bound_title", "p2_target") if phase2 else \
        ("bound_publication", "bound_title", "target_progression")
    update(con, acc, **dict(zip(cols, (pub, title or s[want + "_book_title"], target))))
    return envelope(con, acc, message="کتاب حامل ثبت شد.", bound_publication_identifier=pub, bound_book_title=title)


def check_claim(p, req, prefix, token_col, target_col):
    if not req.get("claim_token") or req.get("claim_token") != p[token_col]:
        return "مهر کشف معتبر نیست؛ وضعیت را تازه کن."
    if prefix is not None:
        if not same_book(req.get("publication_identifier"), p[prefix]):
            return "این کشف از کتاب حامل نیست."
        if progression(req, "progression") + 0.004 < (p[target_col] or 0):
            return "هنوز به جای کشف نرسیده‌ای."
    return None


def add_artifact(con, acc, p, kind, source, req):
    pub = req.get("publication_identifier") or None
    at = progression(req, "progression") if req.get("progression") else None
    cur = con.execute("INSERT INTO midgard_artifacts (account_id, faction_code, artifact_type, source_type,"
                      " source_publication, source_progression, claimed_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                      (acc["id"], p["faction_code"], kind, source, pub, at, now()))
    return con.execute("SELECT * FROM midgard_artifacts WHERE id = ?", (cur.lastrowid,)).fetchone()


def a_claim_fragment(con, acc, req):
    p = player(con, acc)
    if P1.index(p["phase1_state"]) >= 5:
        return envelope(con, acc, already_claimed=True, message="این پاره قبلاً ثبت شده است.")
    if p["phase1_state"] != "P1_FRAGMENT_VISIBLE":
        return fail("پاره هنوز آشکار نشده است.")
    reason = check_claim(p, req, "bound_publication", "claim_token", "target_progression")
    if reason:
        return fail(reason)
    a = add_artifact(con, acc, p, "FRAGMENT", "book", req)
    update(con, acc, phase1_state="P1_FRAGMENT_CLAIMED", claim_token=None)
    award(con, acc["id"], 20, 40, "میدگارد: پارهٔ پیشگویی")
    title = con.execute("SELECT artifact_singular FROM midgard_factions WHERE code = ?", (p["faction_code"],)).fetchone()[0]
    return envelope(con, acc, message="پاره ثبت شد.", rewards={"xp": 40, "points": 20, "badge": "یابندهٔ پاره"},
                    claimed_artifact=dict(artifact_json(a, title), newly_contributed=True))


def assign_witness(con, acc, p, s):
    """The next witness type this player has not brought yet, the faction's scarcest first."""
    done, counts = completed_types(con, acc), {i["code"]: i["count"] for i in matrix(con, p, s)["items"]}
    kind = min((t for t in WITNESSES if t not in done), key=lambda t: counts[t])
    update(con, acc, phase2_state="P2_WITNESS_ASSIGNED", witness_type=kind, p2_assigned_at=now(), p2_claimed_at=None,
           p2_bound_publication=None, p2_bound_title=None, p2_target=None,
           p2_claim_token=new_token() if WITNESSES[kind][1] == "world" else None)


def a_phase2_start(con, acc, req):
    s, p = settings(con), player(con, acc)
    if s["phase2_enabled"] != "1":
        return fail("فاز دوم فعلاً بسته است.")
    if p["current_phase"] < 2 or not p["faction_code"]:
        return fail("پرونده سه شاهد پس از پایان فاز نخست گشوده می‌شود.")
    if p["phase2_state"] == "P2_AVAILABLE":
        update(con, acc, phase2_state="P2_DOSSIER_OPENED", p2_opened_at=now())
        assign_witness(con, acc, player(con, acc), s)
    return envelope(con, acc, message="پرونده سه شاهد گشوده شد.")


def a_witness_visible(con, acc, req):
    p = player(con, acc)
    if p["phase2_state"] == "P2_WITNESS_VISIBLE":
        return envelope(con, acc)
    if p["phase2_state"] != "P2_WITNESS_ASSIGNED" or not p["p2_bound_publication"]:
        return fail("شاهد هنوز در دسترس نیست.")
    update(con, acc, phase2_state="P2_WITNESS_VISIBLE", p2_claim_token=new_token())
    return envelope(con, acc)


def claim_witness(con, acc, req, world):
    p = player(con, acc)
    states = ("P2_WITNESS_ASSIGNED", "P2_WITNESS_VISIBLE") if world else ("P2_WITNESS_VISIBLE",)
    if p["phase2_state"] not in states or (WITNESSES.get(p["witness_type"], "  ")[1] == "world") != world:
        return fail("این شاهد اکنون قابل ثبت نیست.")
    reason = check_claim(p, req, None if world else "p2_bound_publication", "p2_claim_token", "p2_target")
    if reason:
        return fail(reason)
    a = add_artifact(con, acc, p, p["witness_type"], "world" if world else "book", req)
    update(con, acc, phase2_state="P2_WAITING_TEAM", p2_claim_token=None, p2_claimed_at=now())
    award(con, acc["id"], 15, 30, "میدگارد: " + WITNESSES[p["witness_type"]][0])
    return envelope(con, acc, message="شاهد ثبت شد.", rewards={"xp": 30, "points": 15},
                    claimed_artifact=dict(artifact_json(a, WITNESSES[p["witness_type"]][0]), newly_contributed=True))


def a_next_witness(con, acc, req):
    p, s = player(con, acc), settings(con)
    if not phase2_json(con, acc, p, s)["can_request_next_witness"]:
        return fail("شاهد دیگری برای تو نمانده یا نوبت آن نرسیده است.")
    assign_witness(con, acc, p, s)
    return envelope(con, acc)


def a_milestone_seen(con, acc, req):
    p = player(con, acc)
    phase2_json(con, acc, p, settings(con))  # promotes a reached milestone first
    p = player(con, acc)
    if p["phase2_state"] == "P2_MILESTONE_UNLOCKED":
        update(con, acc, phase2_state="P2_MILESTONE_SEEN", p2_milestone_seen_at=now())
    elif p["phase2_state"] != "P2_MILESTONE_SEEN":
        return fail("گشایش پرونده هنوز نرسیده است.")
    return envelope(con, acc)


def a_competition_act(con, acc, req):
    p, s = player(con, acc), settings(con)
    mission = competition_json(con, acc, p, s)["my_mission"]
    code, choice = req.get("stage_code"), req.get("choice_code").upper()
    if not p["faction_code"]:
        return fail("ابتدا به یکی از فرقه‌ها بپیوند.")
    if mission is None or mission["stage_code"] != code:
        return fail("این گام مسابقه اکنون باز نیست.")
    if mission["already_contributed"]:
        return fail("سهم تو در این گام ثبت شده است.")
    if not mission["can_act"]:
        return fail("برای این گام ابتدا باید پاره‌ای را در کتاب پیدا کنی.")
    if choice not in [o["code"] for o in mission["options"]]:
        return fail("گزینهٔ انتخاب‌شده معتبر نیست.")
    con.execute("INSERT INTO midgard_competition_acts VALUES (?, ?, ?, ?, ?)", (acc["id"], code, p["faction_code"], choice, now()))
    award(con, acc["id"], 10, 20, "میدگارد: سهم مسابقه")
    return envelope(con, acc, message="سهم تو ثبت شد.", rewards={"xp": 20, "points": 10})


ACTIONS = {
    "status": a_status, "competition_status": a_status, "entry_accept": a_entry_accept, "advance": a_advance,
    "stage_one_start": a_stage_one_start, "join_faction": a_join_faction,
    "bind_book": lambda con, acc, req: bind(con, acc, req, False),
    "bind_phase2_book": lambda con, acc, req: bind(con, acc, req, True),
    "claim_fragment": a_claim_fragment, "competition_act": a_competition_act, "phase2_start": a_phase2_start,
    "phase2_next_witness": a_next_witness, "phase2_milestone_seen": a_milestone_seen,
    "phase2_witness_visible": a_witness_visible,
    "claim_phase2_witness": lambda con, acc, req: claim_witness(con, acc, req, False),
    "phase2_complete_world_witness": lambda con, acc, req: claim_witness(con, acc, req, True),
}


@route("/api/midgard_api.php")
def midgard_api(req):
    return dispatch(req, ACTIONS)


@route("/api/midgard_asset_manifest.php")
def asset_manifest(req):
    """The core, phase1..phase<N> and faction_<code> assets; the app filters by scope again."""
    phase, code = max(1, int(req.get("phase") or 1)), req.get("faction_code").lower()
    scopes = {"core", "faction_" + code} | {"phase%d" % i for i in range(1, phase + 1)}
    with db(write=False) as con:
        require_session(con, req)
    return {"success": True, "manifest": {"manifest_version": 1, "expires_at": now() + 3600,
                                          "assets": [a for a in ASSETS if a["scope"] in scopes]}}


# --- game_runtime.php (three hosts) ---------------------------------------------------------

def clip(group, index, text):
    """A narration clip for one segment, made once into run/clips; its manifest item."""
    name = hashlib.sha256(("%s|%d|%s" % (group, index, text)).encode()).hexdigest()[:24]
    target = path("clips/%s.wav" % name)
    if not os.path.exists(target):
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(wav_bytes(min(4.0, 0.5 + len(text) / 40), 260 + 30 * (index % 6)))
    with open(target, "rb") as f:
        data = f.read()
    return {"url": "https://audio.example/api/game_runtime.php?clip=" + name, "size": len(data),
            "sha256": hashlib.sha256(data).hexdigest()}


def r_config(con, acc, req):
    s = settings(con)
    reply = {"success": True, "enabled": s["enabled"] == "1", "narration_mode": s["narration_mode"]}
    if s["scenario_requires_entry"] != "":
        reply["scenario"] = {"requires_entry": int(s["scenario_requires_entry"])}
    return reply


def r_markers(con, acc, req):
    rows = con.execute("SELECT id, title FROM midgard_markers WHERE book = ? AND ? BETWEEN from_progress AND to_progress"
                       " ORDER BY from_progress", (req.get("book"), progression(req, "progress")))
    return {"success": True, "markers": [dict(r) for r in rows]}


def r_legacy_manifest(con, acc, req):
    try:
        texts = json.loads(req.get("texts") or "[]")
    except ValueError:
        return fail("فهرست متن‌ها نامعتبر است.")
    return {"success": True, "items": [clip(req.get("group"), i, str(t)) for i, t in enumerate(texts)]}


def portal(req):
    """The scenario game's page for the WebView (session from the posted form)."""
    try:
        with db(write=False) as con:
            acc = require_session(con, req)
            marker = con.execute("SELECT * FROM midgard_markers WHERE id = ?", (req.get("stage_id") or "0",)).fetchone()
        title, body = (marker["title"], marker["body"]) if marker else ("دروازهٔ میدگارد", "روایت از آغاز دروازه.")
        note = "%s • %s" % (escape(acc["name"] or acc["phone"]), escape(req.get("book") or "بدون کتاب"))
    except ApiError as e:
        title, body, note = "ورود لازم است", e.message, ""
    html = ("<!doctype html><html lang='fa' dir='rtl'><head><meta charset='utf-8'><title>%s</title></head>"
            "<body style='background:#101b2c;color:#f2d27d;font-family:sans-serif'><h1>%s</h1><p>%s</p><small>%s</small>"
            "</body></html>") % (escape(title), escape(title), escape(body), note)
    return Reply(html.encode("utf-8"), content_type="text/html; charset=utf-8")


@route("/api/game_runtime.php")
def game_runtime(req):
    if req.host == "gamehost.example":
        return portal(req)
    if req.host == "audio.example":
        name = req.get("clip")
        target = path("clips/%s.wav" % name)
        if not name.isalnum() or not os.path.exists(target):
            raise ApiError(404, "این صدا پیدا نشد.")
        with open(target, "rb") as f:
            return Reply(f.read(), content_type="audio/wav")
    return dispatch(req, {"config": r_config, "markers": r_markers, "legacy_manifest": r_legacy_manifest})
