"""Stub TV server: a small stand-in for the app's TV server (its backend cannot be had), for runs on this machine.

    python3 stubs/tv_server.py [--port N]      (default 8080, binds 127.0.0.1 only)

It serves the paths the app's data layer requests (data/TvApi.kt), the images and the release APK the UI loads,
the HLS streams its own data points at, and the radio station directory path (domain/RadioStations.kt).
Channel, title, station and price data come from tv_data.json beside this file; accounts, devices, sessions,
favourites, requests and own titles live in memory (STATE) and are gone when it stops.
Billing answers unpaid: a checkout gives a link to a page here that takes no payment, and nothing in this
server ever sets an account's "paidUntil". Relative URLs in the data are answered on the Host the request used.
Not served: the guide, since its path is hidden in the app (TvApi.guide sends only the channel id). The logo status
header name and the logo/hero version join are hidden too, so the data carries no logoV/heroV.
"""
import argparse, hashlib, io, json, os, re, secrets, threading, time, zipfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "tv_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
CFG = DATA["account"]
LOCK = threading.RLock()
# Everything the server learns while running; nothing here marks an account paid.
STATE = {"accounts": {}, "sessions": {}, "adult": {}, "requests": [], "checkouts": {}, "fails": {}, "n": 0}
CH = {c["id"]: c for c in DATA["channels"] + DATA["titles"]}
DORMANT = {c["id"]: c for c in DATA["dormant"]}
KEYS = set(re.findall(r'"/stream/([^/"]+)/', json.dumps(DATA)))  # the streams this server plays
ADULT_TTL, SEG = 30 * 60, 6
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
PIN = re.compile(r"^\d{4,8}$")


class ApiError(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def epoch(s):
    try:
        return datetime.strptime(s, "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=timezone.utc).timestamp()
    except (TypeError, ValueError):
        return None


def digest(salt, secret):
    return hashlib.sha256((salt + secret).encode()).hexdigest()


def nid(prefix):
    STATE["n"] += 1
    return "%s%d" % (prefix, STATE["n"])


def is_title(c):
    return c["country"] == "XX" and c["id"][:3] in ("Rc.", "My.")


def live(c):  # a channel of the country lists: not a title, not adult
    return not c.get("adult") and not is_title(c)


def matches(c, q):
    return q.casefold() in c["name"].casefold()


# ── accounts ────────────────────────────────────────────────────────────────

def allowed_ids(a):
    extra = sum(1 for p in a["extra"] if (epoch(p.get("paidUntil")) or 0) > time.time())
    return set(list(a["devices"])[:CFG["baseDevices"] + extra]), CFG["baseDevices"] + extra


def access(a, dev):
    until = a.get("paidUntil")
    t = epoch(until)
    if dev not in allowed_ids(a)[0]:
        out = {"state": "DEVICE_LIMIT", "entitled": False}
    elif t and t > time.time():
        out = {"state": "ACTIVE", "entitled": True}
    else:
        out = {"state": "EXPIRED" if t else "NEW", "entitled": False}
    if until:
        out["paidUntil"] = until
    return out


def devices(a, dev):
    ok, mx = allowed_ids(a)
    return {"max": mx, "base": CFG["baseDevices"], "maxExtra": CFG["maxExtra"], "extra": a["extra"],
            "extraOffer": CFG["extraOffer"],
            "list": [dict(d, allowed=d["id"] in ok, current=d["id"] == dev) for d in a["devices"].values()]}


def overview(a, dev):
    billing = {"card": {"available": True, "plans": CFG["cardPlans"]}}
    if a.get("subscription"):
        billing["subscription"] = a["subscription"]
    return {"account": {k: a[k] for k in ("id", "email", "code", "createdAt")}, "access": access(a, dev),
            "plan": CFG["plan"], "payment": dict(CFG["payment"], reference=a["code"]),
            "adult": {"hasPin": bool(a.get("pin"))}, "billing": billing, "devices": devices(a, dev)}


def touch_device(a, body, dev=None):
    dev = dev or str(body.get("deviceId") or "") or nid("device-")
    d = a["devices"].setdefault(dev, {"id": dev, "signedInAt": iso(time.time())})
    d["lastUsedAt"] = iso(time.time())
    if body.get("device"):
        d["kind"] = str(body["device"])
    if body.get("deviceName"):
        d["name"] = str(body["deviceName"])
    return dev


def credentials(b):
    email, pw = str(b.get("email", "")).strip().lower(), b.get("password")
    if not EMAIL.match(email) or not isinstance(pw, str) or not pw:
        raise ApiError(400, "INVALID_INPUT")
    return email, pw


def signed_in(a, b):
    dev = touch_device(a, b)
    token = secrets.token_urlsafe(24)
    STATE["sessions"][token] = {"email": a["email"], "device": dev}
    return dict(overview(a, dev), token=token)


def check_password(a, pw):
    if not isinstance(pw, str) or digest(a["salt"], pw) != a["hash"]:
        raise ApiError(401, "INVALID_CREDENTIALS")


def register(h, b):
    email, pw = credentials(b)
    if email in STATE["accounts"]:
        raise ApiError(409, "TV_EMAIL_TAKEN")
    if len(pw) < 8:
        raise ApiError(400, "INVALID_INPUT")
    salt, n = secrets.token_hex(8), nid("")
    a = {"id": "acc-" + n, "email": email, "code": "TV%06d" % (100000 + int(n)), "createdAt": iso(time.time()),
         "salt": salt, "hash": digest(salt, pw), "devices": {}, "extra": [], "titles": [],
         "favorites": {"channels": [], "stations": []}}
    STATE["accounts"][email] = a
    return signed_in(a, b)


def login(h, b):
    email, pw = credentials(b)
    now, fails = time.time(), STATE["fails"]
    fails[email] = [t for t in fails.get(email, []) if now - t < 300]
    if len(fails[email]) >= 5:
        raise ApiError(429, "RATE_LIMITED")
    a = STATE["accounts"].get(email)
    try:
        if not a:
            raise ApiError(401, "INVALID_CREDENTIALS")
        check_password(a, pw)
    except ApiError:
        fails[email].append(now)
        raise
    return signed_in(a, b)


def logout(h, b):
    STATE["sessions"].pop(h.token, None)
    return {}


def delete_me(h, b):
    check_password(h.acct, b.get("password"))
    del STATE["accounts"][h.acct["email"]]
    for t in [t for t, s in STATE["sessions"].items() if s["email"] == h.acct["email"]]:
        del STATE["sessions"][t]
    STATE["requests"] = [r for r in STATE["requests"] if r["_by"] != h.acct["id"]]
    return {}


def change_password(h, b):
    check_password(h.acct, b.get("currentPassword"))
    pw = b.get("newPassword")
    if not isinstance(pw, str) or len(pw) < 8:
        raise ApiError(400, "INVALID_INPUT")
    h.acct["hash"] = digest(h.acct["salt"], pw)
    return {}


def remove_device(h, b, dev_id):
    a = h.acct
    if a["devices"].pop(dev_id, None) is None:
        raise ApiError(404, "NOT_FOUND")
    for t in [t for t, s in STATE["sessions"].items() if s["email"] == a["email"] and s["device"] == dev_id]:
        del STATE["sessions"][t]
    return devices(a, h.dev)


def presence(h, b):
    touch_device(h.acct, b, h.dev)
    h.acct.setdefault("watching", {})[h.dev] = b.get("channelId")
    return {}


def favorites_put(h, b):
    ch, st = b.get("channels", []), b.get("stations", [])
    if not isinstance(ch, list) or not isinstance(st, list):
        raise ApiError(400, "INVALID_INPUT")
    h.acct["favorites"] = {"channels": [str(c) for c in ch if not CH.get(c, {}).get("adult")][:500],
                           "stations": [s for s in st if isinstance(s, dict)][:200]}
    return h.acct["favorites"]


# ── adult ───────────────────────────────────────────────────────────────────

def pin_set(h, b):
    check_password(h.acct, b.get("password"))
    if not PIN.match(str(b.get("pin", ""))):
        raise ApiError(400, "INVALID_INPUT")
    h.acct["pin"], h.acct["pinFails"] = digest(h.acct["salt"], b["pin"]), []
    return {"hasPin": True}


def pin_remove(h, b):
    check_password(h.acct, b.get("password"))
    h.acct.pop("pin", None)
    return {"hasPin": False}


def unlock(h, b):
    a, now = h.acct, time.time()
    a["pinFails"] = [t for t in a.get("pinFails", []) if now - t < 900]
    if len(a["pinFails"]) >= 5:
        raise ApiError(429, "TV_ADULT_LOCKED")
    pin = str(b.get("pin", ""))
    if not PIN.match(pin):
        raise ApiError(400, "INVALID_INPUT")
    if not a.get("pin") or digest(a["salt"], pin) != a["pin"]:
        a["pinFails"].append(now)
        raise ApiError(403, "TV_ADULT_PIN_INVALID")
    token = secrets.token_urlsafe(18)
    STATE["adult"][token] = (a["id"], now + ADULT_TTL)
    return {"token": token, "expiresAt": iso(now + ADULT_TTL)}


def adult_ok(h):
    entry = STATE["adult"].get(h.headers.get("X-Tv-Adult", ""))
    return bool(h.acct and entry and entry[0] == h.acct["id"] and entry[1] > time.time())


def adult_channels(h, b):
    if not adult_ok(h):
        raise ApiError(403, "TV_ADULT_LOCKED")
    return [c for c in CH.values() if c.get("adult")][:limit(h, 500)]


# ── billing (never paid here) ───────────────────────────────────────────────

def link(h, kind, a, period=None):
    cid = secrets.token_urlsafe(9)
    STATE["checkouts"][cid] = {"kind": kind, "account": a["id"], "period": period, "at": iso(time.time())}
    return {"url": h.base + "/pay/" + cid, "shortUrl": h.base + "/p/" + cid}


def checkout(h, b):
    if b.get("period") not in ("MONTHLY", "YEARLY"):
        raise ApiError(400, "INVALID_INPUT")
    if (h.acct.get("subscription") or {}).get("status") in ("active", "trialing"):
        raise ApiError(409, "BILLING_ALREADY_SUBSCRIBED")
    return link(h, "subscription", h.acct, b["period"])


def renewal(h, b, resume):
    sub = h.acct.get("subscription")
    if not sub:
        raise ApiError(409, "BILLING_NO_SUBSCRIPTION")
    sub["cancelAtPeriodEnd"] = not resume
    return overview(h.acct, h.dev)


def device_checkout(h, b):
    if len(h.acct["extra"]) >= CFG["maxExtra"] or not CFG["extraOffer"]["available"]:
        raise ApiError(409, "BILLING_DEVICE_LIMIT")
    return link(h, "device", h.acct)


def device_renewal(h, b, place, action):
    p = next((p for p in h.acct["extra"] if p["id"] == place), None)
    if not p or not p.get("card"):
        raise ApiError(404, "NOT_FOUND")
    p["card"]["cancelAtPeriodEnd"] = action == "cancel"
    return overview(h.acct, h.dev)


# ── TV data ─────────────────────────────────────────────────────────────────

def limit(h, cap):
    try:
        return max(0, min(int(h.q("limit") or cap), cap))
    except ValueError:
        raise ApiError(400, "INVALID_INPUT")


def visible(h):  # everything this account may look up by id
    return dict(CH, **{t["id"]: t for t in (h.acct or {}).get("titles", [])})


def summary(h, b):
    chans = [c for c in CH.values() if live(c)]
    codes = {c["country"] for c in chans}
    cats = {}
    for c in chans:
        for k in c.get("categories", []):
            cats[k] = cats.get(k, 0) + 1
    return {"builtAt": iso(time.time()), "total": len(chans), "countries": [c for c in DATA["countries"] if c["code"] in codes],
            "categories": [{"id": k, "name": k.capitalize(), "count": n} for k, n in sorted(cats.items())]}


def channels(h, b):
    n = limit(h, 500)
    if h.q("ids") is not None:
        vis = visible(h)
        ids = [i for i in h.q("ids").split(",") if i in vis and not vis[i].get("adult")]
        return [vis[i] for i in dict.fromkeys(ids)][:n]
    if h.q("q") is not None:
        return [c for c in visible(h).values() if not c.get("adult") and matches(c, h.q("q").strip())][:n]
    country = (h.q("country") or "").upper()
    rows = [c for c in CH.values() if live(c) and c["country"] == country]
    try:
        off = max(0, int(h.q("offset") or 0))
    except ValueError:
        raise ApiError(400, "INVALID_INPUT")
    h.meta = {"total": len(rows), "limit": n, "offset": off}
    return rows[off:off + n]


def search(h, b):
    q = (h.q("q") or "").strip()
    if len(q) < 2:
        return {"channels": [], "dormant": []}
    return {"channels": [c for c in visible(h).values() if not c.get("adult") and matches(c, q)][:200],
            "dormant": [{k: c[k] for k in ("id", "name", "country")} for c in DORMANT.values() if matches(c, q)]}


def featured(h, b):
    return [CH[i] for i in DATA["featured"] if i in CH]


def suggest(h, b):
    q, cc = (h.q("q") or "").strip().casefold(), (h.q("country") or "").upper()
    hits = [c for c in CH.values() if not c.get("adult") and matches(c, q)]
    hits.sort(key=lambda c: (c["country"] != cc, not c["name"].casefold().startswith(q), c["name"]))
    return hits[:10]


def public(r):
    return {k: v for k, v in r.items() if not k.startswith("_")}


def ask(h, b):
    q, cid = str(b.get("query", "")).strip(), b.get("channelId")
    if not q or (cid is not None and not isinstance(cid, str)):
        raise ApiError(400, "INVALID_INPUT")
    if cid is None:
        cid = next((d["id"] for d in DORMANT.values() if d["name"].casefold() == q.casefold()), None)
    votes = 1 + sum(1 for r in STATE["requests"] if r["query"].casefold() == q.casefold())
    r = {"id": nid("req-"), "query": q, "votes": votes, "updatedAt": iso(time.time()), "_by": h.acct["id"],
         "status": "FOUND" if cid in DORMANT else "ADDED" if cid in CH else "OPEN"}
    if cid:
        r.update(channelId=cid, country=(DORMANT.get(cid) or CH.get(cid) or {}).get("country"))
        r = {k: v for k, v in r.items() if v is not None}
    STATE["requests"].append(r)
    return public(r)


def add_request(h, b, rid):
    r = next((r for r in STATE["requests"] if r["id"] == rid and r["_by"] == h.acct["id"]), None)
    if not r:
        raise ApiError(404, "NOT_FOUND")
    if r["status"] not in ("FOUND", "ADDED") or r.get("channelId") not in set(DORMANT) | set(CH):
        raise ApiError(409, "TV_REQUEST_NOT_FOUND")
    if r["channelId"] in DORMANT:
        CH[r["channelId"]] = DORMANT.pop(r["channelId"])
    for other in STATE["requests"]:
        if other.get("channelId") == r["channelId"]:
            other.update(status="ADDED", updatedAt=iso(time.time()))
    return {"request": public(r), "channelId": r["channelId"]}


def my_requests(h, b):
    return [public(r) for r in reversed(STATE["requests"]) if r["_by"] == h.acct["id"]]


def movies(h, b):
    titles = [c for c in CH.values() if is_title(c)] + h.acct["titles"]
    by_src = {}
    for t in titles:
        by_src.setdefault((t.get("streams") or [{}])[0].get("name") or "Other", []).append(t["id"])
    rows = [{"id": "section:movies", "name": "Movies", "ids": [t["id"] for t in titles if "movies" in t["categories"]]},
            {"id": "section:series", "name": "Series", "ids": [t["id"] for t in titles if "series" in t["categories"]]}]
    if h.acct["titles"]:
        rows.insert(0, {"id": "mine", "name": "My titles", "ids": [t["id"] for t in h.acct["titles"]]})
    rows += [{"id": "source:" + k, "kind": "source", "name": k, "ids": v} for k, v in by_src.items()]
    heroes = [t["id"] for t in titles if t.get("description")]
    return {"titles": titles, "rows": rows, "heroes": heroes, "heroIntervalSeconds": 8,
            "providers": [{"name": k, "count": len(v)} for k, v in by_src.items()], **({"hero": heroes[0]} if heroes else {})}


def add_movie(h, b):
    url, section = str(b.get("link", "")).strip(), str(b.get("section") or "movies")
    parts = urlsplit(url)
    if parts.scheme not in ("http", "https") or not parts.netloc or section not in ("movies", "series"):
        raise ApiError(400, "INVALID_INPUT")
    if len(h.acct["titles"]) >= CFG["maxTitles"]:
        raise ApiError(429, "TV_TITLES_FULL")
    if not re.search(r"\.(m3u8|mpd|mp4)$", parts.path):
        raise ApiError(422, "TV_LINK_NO_STREAM")
    m = re.match(r"^/stream/([^/]+)/(live|vod)\.m3u8$", parts.path)
    if parts.netloc == h.headers.get("Host") and not (m and m.group(1) in KEYS):
        raise ApiError(422, "TV_STREAM_NOT_PLAYING")
    segs = [unquote_plus(x) for x in parts.path.split("/") if x]
    name = segs[-2] if len(segs) > 1 and segs[-1].split(".")[0] in ("index", "live", "vod", "master", "playlist") \
        else segs[-1].rsplit(".", 1)[0]
    t = {"id": nid("My."), "name": name, "country": "XX", "categories": [section],
         "streams": [{"url": url, "name": parts.netloc}]}
    h.acct["titles"].insert(0, t)
    return t


def remove_movie(h, b, tid):
    if not any(t["id"] == tid for t in h.acct["titles"]):
        raise ApiError(404, "NOT_FOUND")
    h.acct["titles"] = [t for t in h.acct["titles"] if t["id"] != tid]
    return {}


def season_episodes(h, b, sid):
    s = visible(h).get(sid)
    if not s or not s.get("episodes") and not s.get("seasonPages"):
        raise ApiError(404, "NOT_FOUND")
    page = str(b.get("page", ""))
    season = next((p["season"] for p in s.get("seasonPages", []) if page in (p["url"], h.base + p["url"])), None)
    eps = b.get("episodes")
    if season is None or not isinstance(eps, list):
        raise ApiError(400, "INVALID_INPUT")
    have, added = {(e["season"], e["number"]) for e in s.setdefault("episodes", [])}, 0
    for e in eps:
        if isinstance(e, dict) and isinstance(e.get("number"), int) and str(e.get("url", "")).startswith(("http://", "https://")) \
                and (season, e["number"]) not in have:
            s["episodes"].append({"season": season, "number": e["number"], "stream": {"url": e["url"], "embed": True}})
            have.add((season, e["number"]))
            added += 1
    return {"added": added}


def latest(h, b):
    r = DATA["release"]
    return dict(r, available=True, size=len(apk()))


# ── files: subtitles, images, streams, pages, APK, radio directory ──────────

def subtitle(h, b, tid):
    base, _, ep = tid.partition("~")
    t = visible(h).get(base)
    if t and ep:
        t = next((e for e in t.get("episodes", []) if "s%de%d" % (e["season"], e["number"]) == ep), None)
    if not t or t.get("subtitle") != "ro":
        raise ApiError(404, "NOT_FOUND")
    lines = [(visible(h)[base]["name"] + (" " + ep if ep else ""))]
    lines += [x.strip() + "." for x in (t.get("description") or t.get("title") or "").split(".") if x.strip()]
    cues = ["%s --> %s\n%s" % (vtt(i * 4 + 1), vtt(i * 4 + 4), x) for i, x in enumerate(lines)]
    return h.raw(200, "text/vtt; charset=utf-8", ("WEBVTT\n\n" + "\n\n".join(cues) + "\n").encode())


def vtt(s):
    return "%02d:%02d:%02d.000" % (s // 3600, s // 60 % 60, s % 60)


def svg(text, w, h):
    hue = int(hashlib.md5(text.encode()).hexdigest()[:2], 16) * 360 // 256
    initials = "".join(p[0] for p in text.split()[:2]).upper().replace("&", "&amp;").replace("<", "")
    return ('<svg xmlns="http://www.w3.org/2000/svg" width="%d" height="%d"><rect width="100%%" height="100%%" '
            'fill="hsl(%d,45%%,35%%)"/><text x="50%%" y="55%%" font-size="%d" fill="#fff" text-anchor="middle" '
            'font-family="sans-serif">%s</text></svg>' % (w, h, hue, h // 3, initials)).encode()


def logo(h, b, cid):
    c = CH.get(cid)
    if not c:
        raise ApiError(404, "NOT_FOUND")
    if c.get("adult"):
        h.auth(False)
        if not adult_ok(h):
            raise ApiError(403, "TV_ADULT_LOCKED")
    return h.raw(200, "image/svg+xml", svg(c["name"], 256, 256))


def hero(h, b, cid):
    if cid not in CH or CH[cid].get("adult"):
        raise ApiError(404, "NOT_FOUND")
    return h.raw(200, "image/svg+xml", svg(CH[cid]["name"], 1280, 720))


def station_logo(h, b, sid):
    s = next((s for s in DATA["stations"] if s["stationuuid"] == sid), None)
    if not s:
        raise ApiError(404, "NOT_FOUND")
    return h.raw(200, "image/svg+xml", svg(s["name"], 256, 256))


def playlist(h, b, key, kind):
    if key not in KEYS:
        raise ApiError(404, "NOT_FOUND")
    seq = int(time.time()) // SEG if kind == "live" else 0
    out = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEG, "#EXT-X-MEDIA-SEQUENCE:%d" % seq]
    if kind == "vod":
        out.append("#EXT-X-PLAYLIST-TYPE:VOD")
    for n in range(seq, seq + (3 if kind == "live" else 2)):
        out += ["#EXTINF:%d.0," % SEG, "seg/%d.ts" % n]
    if kind == "vod":
        out.append("#EXT-X-ENDLIST")
    return h.raw(200, "application/vnd.apple.mpegurl", ("\n".join(out) + "\n").encode())


def segment(h, b, key, n):
    if key not in KEYS:
        raise ApiError(404, "NOT_FOUND")
    packet = b"\x47\x1f\xff\x10" + bytes([int(n) % 256]) + b"\xff" * 183  # MPEG-TS null packets
    return h.raw(200, "video/mp2t", packet * 16)


def season_page(h, b, sid, season):
    s = CH.get(sid)
    if not s or not any("/page/%s/s%s" % (sid, season) == p["url"] for p in s.get("seasonPages", [])):
        raise ApiError(404, "NOT_FOUND")
    body = "<!doctype html><title>%s S%s</title><p>%s, season %s</p>" % (s["name"], season, s["name"], season)
    return h.raw(200, "text/html; charset=utf-8", body.encode())


def pay_page(h, b, cid):
    if cid not in STATE["checkouts"]:
        raise ApiError(404, "NOT_FOUND")
    return h.raw(200, "text/html; charset=utf-8",
                 b"<!doctype html><title>Checkout</title><p>This stand-in server takes no payments.</p>")


def apk():  # a placeholder zip: no real package can be built here
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr(zipfile.ZipInfo("README.txt", (2020, 1, 1, 0, 0, 0)), "Placeholder package %s.\n" % DATA["release"]["versionName"])
    return buf.getvalue()


def apk_file(h, b):
    return h.raw(200, "application/vnd.android.package-archive", apk())


def radio_search(h, b):
    name, cc, tag = (h.q("name") or "").strip(), (h.q("countrycode") or "").upper(), (h.q("tag") or "").casefold()
    out = [s for s in DATA["stations"] if (not name or name.casefold() in s["name"].casefold())
           and (not cc or s["countrycode"] == cc) and (not tag or tag in s["tags"].casefold().split(","))
           and (h.q("hidebroken") != "true" or s["lastcheckok"])]
    if h.q("order") in ("clickcount", "name", "bitrate"):
        out.sort(key=lambda s: s[h.q("order")], reverse=h.q("reverse") == "true")
    out = [dict(s, url_resolved=s["url"]) for s in out][:limit(h, 100000)]
    return h.raw(200, "application/json", json.dumps(absolute(out, h.base)).encode())


# ── routing ─────────────────────────────────────────────────────────────────
# (method, path pattern, handler, auth): auth None = open, "acct" = a session, "tv" = a session on an entitled device.
ROUTES = [(m, re.compile("^" + p + "$"), f, a) for m, p, f, a in [
    ("POST", "/tv-account/register", register, None), ("POST", "/tv-account/login", login, None),
    ("POST", "/tv-account/logout", logout, "acct"), ("GET", "/tv-account/me", lambda h, b: overview(h.acct, h.dev), "acct"),
    ("DELETE", "/tv-account/me", delete_me, "acct"), ("POST", "/tv-account/password", change_password, "acct"),
    ("DELETE", "/tv-account/devices/([^/]+)", remove_device, "acct"), ("POST", "/tv-account/presence", presence, "acct"),
    ("GET", "/tv-account/favorites", lambda h, b: h.acct["favorites"], "acct"), ("PUT", "/tv-account/favorites", favorites_put, "acct"),
    ("GET", "/tv-account/adult", lambda h, b: {"hasPin": bool(h.acct.get("pin"))}, "acct"),
    ("PUT", "/tv-account/adult/pin", pin_set, "acct"), ("DELETE", "/tv-account/adult/pin", pin_remove, "acct"),
    ("POST", "/tv-account/adult/unlock", unlock, "tv"),
    ("POST", "/tv-account/billing/checkout", checkout, "acct"),
    ("POST", "/tv-account/billing/cancel", lambda h, b: renewal(h, b, False), "acct"),
    ("POST", "/tv-account/billing/resume", lambda h, b: renewal(h, b, True), "acct"),
    ("POST", "/tv-account/billing/device/checkout", device_checkout, "acct"),
    ("POST", "/tv-account/billing/device/([^/]+)/(resume|cancel)", device_renewal, "acct"),
    ("GET", "/tv/summary", summary, "tv"), ("GET", "/tv/channels", channels, "tv"), ("GET", "/tv/search", search, "tv"),
    ("GET", "/tv/featured", featured, "tv"), ("GET", "/tv/suggest", suggest, "tv"),
    ("POST", "/tv/requests", ask, "tv"), ("POST", "/tv/requests/([^/]+)/add", add_request, "tv"),
    ("GET", "/tv/requests/mine", my_requests, "tv"),
    ("POST", "/tv/titles/([^/]+)/season-episodes", season_episodes, "tv"),
    ("GET", "/tv/movies", movies, "tv"), ("POST", "/tv/movies/mine", add_movie, "tv"),
    ("DELETE", "/tv/movies/mine/([^/]+)", remove_movie, "tv"), ("GET", "/tv/adult/channels", adult_channels, "tv"),
    ("GET", "/tv/app/latest", latest, None), ("GET", "/tv/subtitle/([^/]+)", subtitle, None),
    ("GET", "/tv/logo/([^/]+)", logo, None), ("GET", "/tv/hero/([^/]+)", hero, None),
    ("GET", "/tv/radio/logo/([^/]+)", station_logo, None),
    ("GET", "/stream/([^/]+)/(live|vod)\\.m3u8", playlist, None), ("GET", "/stream/([^/]+)/seg/(\\d+)\\.ts", segment, None),
    ("GET", "/page/([^/]+)/s(\\d+)", season_page, None), ("GET", "/(?:pay|p)/([^/]+)", pay_page, None),
    ("GET", re.escape(DATA["release"]["downloadPath"]), apk_file, None), ("GET", "/json/stations/search", radio_search, None),
]]


def absolute(o, base):
    if isinstance(o, dict):
        return {k: base + v if k in ("url", "url_resolved") and isinstance(v, str) and v.startswith("/")
                else absolute(v, base) for k, v in o.items()}
    return [absolute(v, base) for v in o] if isinstance(o, list) else o


class Handler(BaseHTTPRequestHandler):
    server_version, protocol_version = "StubTV/1", "HTTP/1.1"

    def q(self, name):
        return self.query.get(name, [None])[0]

    def auth(self, need_tv):
        self.acct = self.dev = None
        header = self.headers.get("Authorization", "")
        if not header.startswith("Bearer "):
            raise ApiError(401, "TV_SESSION_REQUIRED")
        self.token = header[7:]
        s = STATE["sessions"].get(self.token)
        a = s and STATE["accounts"].get(s["email"])
        if not a or s["device"] not in a["devices"]:
            raise ApiError(401, "TV_SESSION_INVALID")
        if a.get("disabled"):
            raise ApiError(403, "TV_ACCOUNT_DISABLED")
        self.acct, self.dev = a, s["device"]
        a["devices"][self.dev]["lastUsedAt"] = iso(time.time())
        if need_tv:
            state = access(a, self.dev)
            if state["state"] == "DEVICE_LIMIT":
                raise ApiError(403, "TV_DEVICE_LIMIT")
            if not state["entitled"]:
                raise ApiError(403, "TV_SUBSCRIPTION_REQUIRED")

    def raw(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        return None

    def json(self, status, obj):
        self.raw(status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode())

    def handle_one(self):
        parts = urlsplit(self.path)
        self.query, self.meta, self.acct = parse_qs(parts.query, keep_blank_values=True), None, None
        self.base = "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        size = int(self.headers.get("Content-Length") or 0)
        text = self.rfile.read(size).decode("utf-8", "replace") if size else ""
        method = self.command
        try:
            body = json.loads(text) if text.strip() else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.json(400, {"error": {"code": "INVALID_INPUT", "message": "body is not a JSON object"}})
        try:
            with LOCK:
                known = False
                for m, pattern, fn, need in ROUTES:
                    match = pattern.match(parts.path)
                    if not match:
                        continue
                    known = True
                    if m != method:
                        continue
                    if need:
                        self.auth(need == "tv")
                    data = fn(self, body, *[unquote_plus(g) for g in match.groups()])
                    break
                else:
                    raise ApiError(405 if known else 404, "METHOD_NOT_ALLOWED" if known else "NOT_FOUND")
                if data is not None:
                    env = {"success": True, "data": absolute(data, self.base)}
                    if self.meta:
                        env["meta"] = self.meta
                    self.json(200, env)
        except ApiError as e:
            self.json(e.status, {"error": {"code": e.code, "message": "%s %s" % (method, parts.path)}})
        except Exception as e:  # a fault in this stub, reported rather than dropping the connection
            self.json(500, {"error": {"code": "INTERNAL", "message": repr(e)[:200]}})

    do_GET = do_POST = do_PUT = do_DELETE = handle_one

    def log_message(self, fmt, *args):
        pass

    def log_request(self, code="-", size="-"):
        print("%s %s %s" % (self.command, self.path.split("?")[0][:80], code), flush=True)


def main():
    ap = argparse.ArgumentParser(description="Stub TV server (stand-in backend for runs on this machine).")
    ap.add_argument("--port", type=int, default=8080)
    port = ap.parse_args().port
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stub TV server on http://127.0.0.1:%d" % port, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
