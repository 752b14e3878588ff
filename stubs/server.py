#!/usr/bin/env python3
# Stands in for the app's REST backend (R.string.rbs_url): OAuth tokens, configuration, merchants,
# offers, products, favorites, account, cashback, referrals, links, places and regions, plus the
# gzip SQLite merchant database, logos and landing pages it points to; and for the analytics SDK's
# server (Mixpanel's track, engage and decide endpoints, set in the manifest). Seed data: stubs/data/*.json;
# all state lives in memory for one run.
# Start: python3 stubs/server.py --port 8089 [--token-ttl SECONDS]  (or RBS_TOKEN_TTL=SECONDS)
import argparse
import gzip
import html
import json
import math
import os
import secrets
import sqlite3
import struct
import threading
import time
import traceback
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_plus, unquote, urlsplit

CLIENT_ID, CLIENT_SECRET = "cyvofen-android", "cyvofen-secret"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
DB_PATH = "db/merchants.sqlite3.gz"
SORT_STRIP = "()!@#$%^&*-+=_[]{}\\|~`,.<>/?;:"
LINK_SAFE = "-._~!$'()*:@/?"
PREFS = ("weekly_deals", "shopping_reminder", "monthly_balance", "monthly_payment", "rewards_problem")
SOCIAL = {"googleplus_token": "google:", "facebook_token": "facebook:"}
KINDS = {"Merchant": "merchants", "Offer": "offers", "Product": "products"}
NOW = datetime.now(timezone.utc).replace(microsecond=0)
TTL = 3600
LOCK = threading.Lock()
TOKENS = {}   # access token -> (user id or None for the app, expiry time)
REFRESH = {}  # refresh token -> user id or None
LINKS = {}    # short code -> link
ANALYTICS = []  # batches the analytics SDK (Mixpanel) sent to /track and /engage


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def load(name):
    with open(os.path.join(DATA, name + ".json"), encoding="utf-8") as f:
        return json.load(f)


def iso(dt):
    return dt.strftime("%Y-%m-%dT%H:%M:%S.000Z") if dt else None


def money(x):
    return round(x + 1e-9, 2)


def sortname(name):
    return name.lstrip(SORT_STRIP)


def matches(text, term):
    return all(w in text.lower() for w in term.lower().split())


def flag(q, key):
    return q.get(key) == "true"


def ids(text):
    try:
        return [int(i) for i in text.split(",") if i]
    except ValueError:
        raise HttpError(400, "ids must be integers")


def haversine(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def geohash(lat, lon, length=7):
    ranges, values, bits, out = [[-180.0, 180.0], [-90.0, 90.0]], [lon, lat], 0, ""
    for i in range(length * 5):
        r, v = ranges[i % 2], values[i % 2]
        mid = (r[0] + r[1]) / 2
        bits = bits * 2 + (v >= mid)
        r[v < mid] = mid
        if i % 5 == 4:
            out, bits = out + "0123456789bcdefghjkmnpqrstuvwxyz"[bits], 0
    return out


def png(key, size=48):
    h = zlib.crc32(key.encode())
    rgb = bytes(64 + (h >> s & 0xFF) % 160 for s in (0, 8, 16))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\x00" + rgb * size) * size)) + chunk(b"IEND", b""))


# ---- seed data ----

CATEGORIES = load("categories")
MERCHANTS = {m["id"]: m for m in load("merchants")}
for m in MERCHANTS.values():
    m.setdefault("cashback_type", "percentage")
    m.setdefault("cashback_low", m["cashback_high"])
    m.setdefault("cashback_varies", False)
    m.setdefault("android_tracking", True)
    m.setdefault("featured", False)
    m.setdefault("terms_and_conditions", "Cash back applies to the order total before tax and shipping. "
                                         "Gift card purchases do not earn cash back.")
OFFERS = {o["id"]: o for o in load("offers")}
PRODUCTS = {p["id"]: p for p in load("products")}
PLACES = load("places")
REGIONS = load("regions")
CONFIG = load("config")
USERS = {u["id"]: u for u in load("users")}


def new_user(u):
    for k in PREFS:
        u.setdefault(k, True)
    u.setdefault("referrer", None)
    u["fav"] = {k: set(u.pop("favorite_" + k, [])) for k in ("merchants", "offers", "products")}
    u["referrals"] = [{"id": str(u["id"] * 100 + i + 1), "email": r["email"], "accepted_date": iso(NOW - timedelta(days=r["days_ago"]))}
                      for i, r in enumerate(u.get("referrals", []))]
    earning = [m for m in sorted(MERCHANTS.values(), key=lambda m: m["id"]) if m["android_tracking"] and m["cashback_high"]]
    u["cashback"] = []
    for i in range(u.pop("cashback_rows", 0)):
        m, bought = earning[i * 7 % len(earning)], NOW - timedelta(days=3 + 6 * i)
        amount = money(15.99 + i * 37 % 200)
        back = m["cashback_high"] if m["cashback_type"] == "flat_rate" else money(amount * m["cashback_high"] / 100)
        age = (NOW - bought).days
        status = "pending" if age < 60 else "earned" if age < 150 else "paid"
        paid = status == "paid"
        u["cashback"].append({"id": str(u["id"] * 1000 + i + 1), "merchant_name": m["name"], "purchase_date": iso(bought),
                              "cashback_amount": back, "purchase_amount": amount, "available_date": iso(bought + timedelta(days=90)),
                              "payment_date": iso(bought + timedelta(days=105)) if paid else None,
                              "payment_amount": back if paid else None, "status": status,
                              "settlement_type": ("paypal", "check")[i % 2] if paid else None})
    USERS[u["id"]] = u
    return u


for u in list(USERS.values()):
    new_user(u)


def by_email(email):
    return next((u for u in USERS.values() if u["email"].lower() == (email or "").strip().lower()), None)


def refer(user, code):
    referrer = next((u for u in USERS.values() if u["referral_code"] == code), None)
    if referrer is None or referrer is user:
        return False
    user["referrer"] = code
    if not any(r["email"] == user["email"] for r in referrer["referrals"]):
        referrer["referrals"].append({"id": str(referrer["id"] * 100 + len(referrer["referrals"]) + 1),
                                      "email": user["email"], "accepted_date": iso(datetime.now(timezone.utc))})
    return True


def issue(uid):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    TOKENS[access] = (uid, time.time() + TTL)
    REFRESH[refresh] = uid
    return {"access_token": access, "token_type": "bearer", "expires_in": TTL, "refresh_token": refresh,
            "scope": "app" if uid is None else "user"}


# ---- JSON shapes ----

def favs(user):
    return user["fav"] if user else {"merchants": set(), "offers": set(), "products": set()}


def merchant_json(m, base, fav):
    return {"id": str(m["id"]), "name": m["name"], "sortname": sortname(m["name"]), "description": m["description"],
            "logo_url": "%s/images/merchants/%d.png" % (base, m["id"]), "url": "%s/shop/merchants/%d" % (base, m["id"]),
            "cashback_high": m["cashback_high"], "cashback_low": m["cashback_low"], "cashback_type": m["cashback_type"],
            "cashback_varies": m["cashback_varies"], "android_tracking": m["android_tracking"],
            "offers_count": sum(o["merchant_id"] == m["id"] for o in OFFERS.values()),
            "terms_and_conditions": m["terms_and_conditions"], "featured": m["featured"],
            "favorite": m["id"] in fav["merchants"],
            "favorite_offers_count": sum(OFFERS[o]["merchant_id"] == m["id"] for o in fav["offers"])}


def offer_json(o, base, fav):
    end = (NOW + timedelta(days=o["days"])).replace(hour=23, minute=59, second=59) if "days" in o else None
    return {"id": str(o["id"]), "name": o["name"], "merchant_id": str(o["merchant_id"]), "offer_types": [{"name": o["type"]}],
            "click_url": "%s/shop/offers/%d" % (base, o["id"]), "start_date": iso(NOW - timedelta(days=7)),
            "end_date": iso(end), "code": o.get("code", ""), "featured": o.get("featured", False),
            "favorite": o["id"] in fav["offers"]}


def product_json(p, base, fav):
    stores = []
    for i, (mid, price, retail) in enumerate(p["stores"]):
        m = MERCHANTS[mid]
        cid = "%d-%d" % (p["id"], i + 1)
        stores.append({"id": cid, "merchant_id": str(mid), "name": m["name"], "url": "%s/shop/products/%s" % (base, cid),
                       "logo_url": "%s/images/merchants/%d.png" % (base, mid), "retail_price": retail, "price": price,
                       "cash_back": m["cashback_high"] if m["android_tracking"] and m["cashback_type"] != "flat_rate" else 0})
    prices = [s[1] for s in p["stores"]]
    return {"id": str(p["id"]), "name": p["name"], "description": p["description"], "ean": p["ean"],
            "image_url": "%s/images/products/%d.png" % (base, p["id"]), "merchant_count": len(stores),
            "price_min": min(prices), "price_max": max(prices), "merchants": stores,
            "featured": p.get("featured", False), "favorite": p["id"] in fav["products"]}


def account_json(u, base):
    total = lambda status: money(sum(r["cashback_amount"] for r in u["cashback"] if status in (None, r["status"])))
    earned = total("earned")
    payday = (NOW.replace(day=1) + timedelta(days=32)).replace(day=15, hour=12, minute=0, second=0)
    account = {"id": str(u["id"]), "email": u["email"], "referral_url": "%s/join/%s" % (base, u["referral_code"]),
               "referral_code": u["referral_code"], "referrer": u["referrer"], "country_code": u.get("country_code", "US"),
               "url_stub": "u%d" % u["id"], "custom_identifer": None, "customer_parent_identifer": None,
               "customer_referrer_identifer": None, "custom_role": "member",
               "cashback": {"total": total(None), "pending": total("pending"), "paid": total("paid"),
                            "next_payment_amount": earned, "next_payment_date": iso(payday) if earned else None}}
    account.update((k, u[k]) for k in PREFS)
    return account


def database_file(base):
    db, text = sqlite3.connect(":memory:"), lambda b: "true" if b else "false"
    db.executescript("""
        CREATE TABLE merchants (id INTEGER, name TEXT, url TEXT, logo_url TEXT, country_codes TEXT, status TEXT,
            featured TEXT, cashback_high REAL, cashback_type TEXT, cashback_varies TEXT, offers_count INTEGER,
            android_tracking TEXT, description TEXT, terms_and_conditions TEXT);
        CREATE TABLE categories (id INTEGER, name TEXT, parent_id INTEGER);
        CREATE TABLE categories_merchants (category_id INTEGER, merchant_id INTEGER);""")
    for m in MERCHANTS.values():
        j = merchant_json(m, base, favs(None))
        db.execute("INSERT INTO merchants VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                   (m["id"], m["name"], j["url"], j["logo_url"], "US", "active", text(m["featured"]), m["cashback_high"],
                    m["cashback_type"], text(m["cashback_varies"]), j["offers_count"], text(m["android_tracking"]),
                    m["description"], m["terms_and_conditions"]))
        db.executemany("INSERT INTO categories_merchants VALUES (?,?)", [(c, m["id"]) for c in m["categories"]])
    db.executemany("INSERT INTO categories VALUES (?,?,?)", [(c["id"], c["name"], c.get("parent_id")) for c in CATEGORIES])
    db.commit()
    data = db.serialize()
    db.close()
    return gzip.compress(data)


def target(kind, ident):
    """Merchant, title and detail lines of what a link or landing page is about."""
    try:
        if kind == "merchants":
            m = MERCHANTS[int(ident)]
            return m, m["name"], [m["description"]]
        if kind == "offers":
            o = OFFERS[int(ident)]
            return MERCHANTS[o["merchant_id"]], o["name"], [o["type"]] + (["Code: " + o["code"]] if o.get("code") else [])
        if kind == "products":
            pid, _, k = ident.partition("-")
            p = PRODUCTS[int(pid)]
            stores = p["stores"][int(k) - 1:int(k)] if k else p["stores"]
            return (MERCHANTS[stores[0][0]], p["name"],
                    [p["description"]] + ["%s: $%.2f" % (MERCHANTS[mid]["name"], price) for mid, price, _ in stores])
    except (KeyError, ValueError, IndexError):
        pass
    raise HttpError(404, "no such %s: %s" % (kind, ident))


def page(title, lines):
    body = "".join("<p>%s</p>" % html.escape(l) for l in lines)
    text = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1>%s</body></html>"
    return 200, (text % (html.escape(title), html.escape(title), body)).encode(), {"Content-Type": "text/html; charset=utf-8"}


# ---- routes: each gets the request and the path's wildcard parts ----

ROUTES = {}


def route(method, pattern):
    def register(f):
        ROUTES[(method, tuple(pattern.split("/")))] = f
        return f
    return register


@route("POST", "oauth/token")
def token(r):
    f = r.form
    if f.get("client_id") != CLIENT_ID or f.get("client_secret") != CLIENT_SECRET:
        raise HttpError(401, "invalid client")
    grant = f.get("grant_type")
    if grant == "client_credentials":
        return issue(None)
    if grant == "password":
        u = by_email(f.get("username"))
        if not u or u["password"] != f.get("password"):
            raise HttpError(401, "invalid username or password")
        return issue(u["id"])
    if grant in SOCIAL:
        value, prefix = f.get(grant, ""), SOCIAL[grant]
        u = by_email(value[len(prefix):]) if value.startswith(prefix) else None
        if not u:
            raise HttpError(401, "unknown %s" % grant)
        return issue(u["id"])
    if grant == "refresh_token":
        if f.get("refresh_token") not in REFRESH:
            raise HttpError(401, "invalid refresh token")
        return issue(REFRESH[f["refresh_token"]])
    raise HttpError(400, "unsupported grant_type")


@route("GET", "updates")
def updates(r):
    r.auth()
    config = {k: r.base + v if isinstance(v, str) and v.startswith("/") else v for k, v in CONFIG.items()}
    config["merchants_categories"] = "%s/%s" % (r.base, DB_PATH)
    return config


@route("GET", DB_PATH)
def download(r):
    return 200, database_file(r.base), {"Content-Type": "application/octet-stream"}


@route("GET", "account")
def account(r):
    return [account_json(r.auth(user=True), r.base)]


@route("PUT", "account")
def update_account(r):
    u, f = r.auth(user=True), r.form
    if "email" in f:
        other = by_email(f["email"])
        if "@" not in f["email"]:
            raise HttpError(400, "invalid email")
        if other and other is not u:
            raise HttpError(409, "email already registered")
        u["email"] = f["email"].strip()
    if f.get("password"):
        u["password"] = f["password"]
    if "referrer" in f and f["referrer"] != u["referrer"] and not refer(u, f["referrer"]):
        raise HttpError(400, "unknown referral code")
    for k in PREFS:
        if k in f:
            u[k] = f[k] == "true"
    return [account_json(u, r.base)]


@route("POST", "users")
def register(r):
    r.auth()
    email, password = r.form.get("email", "").strip(), r.form.get("password", "")
    if "@" not in email or not password:
        raise HttpError(400, "email and password are required")
    if by_email(email):
        raise HttpError(409, "email already registered")
    uid = max(USERS) + 1
    u = new_user({"id": uid, "email": email, "password": password, "referral_code": "USER%d" % uid})
    if r.form.get("referrer"):
        refer(u, r.form["referrer"])
    return 201, [account_json(u, r.base)], {}


@route("GET", "cashback")
def cashback(r):
    u, status = r.auth(user=True), r.q.get("status")
    if status not in (None, "earned", "paid", "pending"):
        raise HttpError(400, "unknown status")
    return r.paged([c for c in u["cashback"] if status in (None, c["status"])], "cashback")


@route("GET", "users/*/referrals")
def referrals(r, uid):
    u = r.auth(user=True)
    if uid != str(u["id"]):
        raise HttpError(403, "not your account")
    return r.paged(u["referrals"], "users/%s/referrals" % uid)


@route("GET", "merchants")
def merchants(r):
    q = r.q
    fav = favs(r.auth(user=flag(q, "favorite") or flag(q, "with_favorite_offers")))
    items = sorted(MERCHANTS.values(), key=lambda m: (not "A" <= sortname(m["name"])[:1].upper() <= "Z",
                                                      sortname(m["name"]).upper()))
    items = [merchant_json(m, r.base, fav) for m in items if matches(m["name"], q.get("search", ""))
             and (m["featured"] or not flag(q, "featured")) and (m["id"] in fav["merchants"] or not flag(q, "favorite"))]
    return r.paged([m for m in items if m["favorite_offers_count"] or not flag(q, "with_favorite_offers")], "merchants")


@route("GET", "merchants/*")
def merchants_by_id(r, text):
    fav = favs(r.auth())
    return [merchant_json(MERCHANTS[i], r.base, fav) for i in ids(text) if i in MERCHANTS]


@route("GET", "offers")
def offers(r):
    q = r.q
    fav = favs(r.auth(user=flag(q, "favorite")))
    merchant = ids(q["merchant_id"]) if "merchant_id" in q else None
    items = [offer_json(o, r.base, fav) for o in sorted(OFFERS.values(), key=lambda o: o["id"])
             if (o.get("featured") or not flag(q, "featured")) and (o["id"] in fav["offers"] or not flag(q, "favorite"))
             and (merchant is None or o["merchant_id"] in merchant)]
    return r.paged(items, "offers")


@route("GET", "offers/*")
def offers_by_id(r, text):
    fav = favs(r.auth())
    return [offer_json(OFFERS[i], r.base, fav) for i in ids(text) if i in OFFERS]


@route("GET", "products")
def products(r):
    q = r.q
    fav = favs(r.auth(user=flag(q, "favorite")))
    items = [product_json(p, r.base, fav) for p in sorted(PRODUCTS.values(), key=lambda p: p["id"])
             if (matches(p["name"] + " " + p["description"], q.get("search", "")) or q.get("search") == p["ean"])
             and q.get("ean", p["ean"]) == p["ean"]
             and (p.get("featured") or not flag(q, "featured")) and (p["id"] in fav["products"] or not flag(q, "favorite"))]
    return r.paged(items, "products")


@route("GET", "products/*")
def products_by_id(r, text):
    fav = favs(r.auth())
    return [product_json(PRODUCTS[i], r.base, fav) for i in ids(text) if i in PRODUCTS]


def set_favorite(kind, table, on):
    def handler(r, ident):
        u = r.auth(user=True)
        i = ids(ident)
        if len(i) != 1 or i[0] not in table:
            raise HttpError(404, "no such %s: %s" % (kind, ident))
        (u["fav"][kind].add if on else u["fav"][kind].discard)(i[0])
        return {}
    return handler


for kind, table in (("merchants", MERCHANTS), ("offers", OFFERS), ("products", PRODUCTS)):
    for action in ("favorite", "unfavorite"):
        route("GET", "%s/*/%s" % (kind, action))(set_favorite(kind, table, action == "favorite"))


@route("POST", "links")
def links(r):
    u, f = r.auth(user=True), r.form
    kind = KINDS.get(f.get("linkable_type"))
    if kind is None or f.get("link_type") not in ("purchase", "share"):
        raise HttpError(400, "link_type must be purchase or share, linkable_type Merchant, Offer or Product")
    merchant = target(kind, f.get("linkable_id", ""))[0]
    code = secrets.token_hex(4)
    link = {"id": str(len(LINKS) + 1), "short_code": code, "url": "%s/shop/%s/%s?link=%s" % (r.base, kind, f["linkable_id"], code),
            "merchant_id": str(merchant["id"]), "source": f.get("source"), "link_type": f["link_type"],
            "linkable_type": f["linkable_type"], "linkable_id": f["linkable_id"]}
    LINKS[code] = dict(link, user_id=u["id"])
    return 201, [link], {}


@route("GET", "places")
def places(r):
    r.auth()
    return [{"id": str(p["id"]), "merchant_id": str(p["merchant_id"]), "origin_id": p["origin_id"], "latitude": p["latitude"],
             "longitude": p["longitude"], "createdDate": iso(NOW - timedelta(days=30)), "updatedDate": iso(NOW - timedelta(days=2))}
            for p in r.near(PLACES, "latitude", "longitude")]


@route("GET", "regions")
def regions(r):
    r.auth()
    return [{"name": g["name"], "center": {"lat": g["lat"], "lon": g["lon"]}, "radius": g["radius"],
             "geohash": geohash(g["lat"], g["lon"])} for g in r.near(REGIONS, "lat", "lon")]


@route("GET", "images/*/*")
def image(r, kind, name):
    table = {"merchants": MERCHANTS, "products": PRODUCTS}.get(kind, {})
    stem, _, ext = name.partition(".")
    if ext != "png" or not stem.isdigit() or int(stem) not in table:
        raise HttpError(404, "no such image")
    return 200, png(kind + stem), {"Content-Type": "image/png"}


@route("GET", "shop/*/*")
def shop(r, kind, ident):
    merchant, title, lines = target(kind, ident)
    link = LINKS.get(r.q.get("link"))
    if link:
        lines = lines + ["Tracked %s link %s (%s)" % (link["link_type"], link["short_code"], link["source"])]
    return page(title, ["At " + merchant["name"]] + lines)


@route("POST", "track")
@route("POST", "engage")
def analytics(r):
    ANALYTICS.append(r.form.get("data"))
    return 200, b"1\n", {"Content-Type": "text/plain"}


@route("GET", "decide")
def decide(r):
    return {"notifications": [], "surveys": [], "variants": [], "event_bindings": []}


@route("GET", "join/*")
def join(r, code):
    return page("Join and earn cash back", ["Sign up with referral code %s." % code])


@route("GET", "pages/*")
def info_page(r, name):
    return page(name.replace("-", " ").title(), ["This page stands in for the %s page." % name.replace("-", " ")])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def log_message(self, fmt, *args):
        pass

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        self.form = {k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()}
        self.base = "http://" + (self.headers.get("Host") or "localhost:%d" % self.server.server_port)
        parts = tuple(unquote(p) for p in url.path.split("/") if p)
        try:
            found = [(f, [b for a, b in zip(pat, parts) if a == "*"]) for (m, pat), f in ROUTES.items()
                     if m == method and len(pat) == len(parts) and all(a in ("*", b) for a, b in zip(pat, parts))]
            if not found:
                raise HttpError(404, "no such endpoint: %s /%s" % (method, "/".join(parts)))
            with LOCK:
                result = found[0][0](self, *found[0][1])
            status, body, headers = result if isinstance(result, tuple) else (200, result, {})
        except HttpError as e:
            status, body, headers = e.status, {"error": str(e)}, {"WWW-Authenticate": "Bearer"} if e.status == 401 else {}
        except Exception:
            traceback.print_exc()
            status, body, headers = 500, {"error": "internal error"}, {}
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
            headers = dict(headers, **{"Content-Type": "application/json; charset=utf-8"})
        self.send_response(status)
        for k, v in dict(headers, **{"Content-Length": str(len(body))}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def auth(self, user=False):
        """The caller's user (None for the app token); 401 for a missing, unknown or expired token,
        or for an app token where a user is needed."""
        header = self.headers.get("Authorization", "")
        found = TOKENS.get(header[7:]) if header.startswith("Bearer ") else None
        if not found or found[1] < time.time():
            raise HttpError(401, "missing, unknown or expired access token")
        if user and found[0] is None:
            raise HttpError(401, "this call needs a user token")
        return USERS.get(found[0])

    def paged(self, items, path):
        try:
            number, per = int(self.q.get("page", 1)), min(int(self.q.get("per_page", 25)), 200)
        except ValueError:
            raise HttpError(400, "page and per_page must be integers")
        if number < 1 or per < 1:
            raise HttpError(400, "page and per_page must be positive")
        start, headers = (number - 1) * per, {"X-Records": str(len(items))}
        if start + per < len(items):
            q = dict(self.q, page=number + 1, per_page=per)
            query = "&".join("%s=%s" % (quote_plus(k, safe=LINK_SAFE), quote_plus(str(v), safe=LINK_SAFE)) for k, v in q.items())
            headers["Link"] = '<%s/%s?%s>; rel="next"' % (self.base, path, query)
        return 200, items[start:start + per], headers

    def near(self, items, lat_key, lon_key):
        try:
            lat, lon = (float(v) for v in self.q["lat_lon"].split(","))
            distance = float(self.q["distance"])
        except (KeyError, ValueError):
            raise HttpError(400, "lat_lon=<lat>,<lon> and distance=<metres> are required")
        found = [(haversine(lat, lon, i[lat_key], i[lon_key]), n, i) for n, i in enumerate(items)]
        return [i for d, n, i in sorted(found) if d <= distance]


def main():
    global TTL
    parser = argparse.ArgumentParser(description="Stand-in for the app's REST backend.")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--token-ttl", type=int, default=int(os.environ.get("RBS_TOKEN_TTL", TTL)),
                        help="access token lifetime in seconds (default 3600, or $RBS_TOKEN_TTL)")
    args = parser.parse_args()
    TTL = args.token_ttl
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("backend stand-in listening on http://localhost:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
