"""Stand-in for the vendor's backend (account, billing, sign-in and support service) for local runs and tests; state in memory.

Usage: python3 server.py [--port N] [--trial-days N] [--trial-gb N] [--link-ttl N]
Prints one line "listening on http://127.0.0.1:PORT" once it is ready.
"""
import argparse, base64, json, os, secrets, threading, time
from collections import defaultdict, deque
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROUTING_FILE = os.path.join(HERE, "routing.json")
SERVERS_FILE = os.path.join(HERE, "servers.txt")
STATUSES = ("active", "expired", "limited", "disabled")
START_LIMIT, GRANT_LIMIT, WINDOW = 30, 10, 60.0


class BadRequest(Exception):
    """Answered with HTTP 400 {"status": "error"}."""


class State:
    def __init__(self, trial_days, trial_gb, link_ttl):
        self.trial_days, self.trial_gb, self.link_ttl = trial_days, trial_gb, link_ttl
        self.lock = threading.Lock()
        self.accounts = {}          # android_id -> account dict (shared between linked devices)
        self.tokens = {}            # subscription token -> account dict
        self.claimed = set()        # android_ids that asked for the trial
        self.codes = {}             # code -> {"device", "expires", "granted"}
        self.device_code = {}       # android_id -> its current code
        self.messages = defaultdict(list)
        self.next_msg_id = 1
        self.hits = defaultdict(deque)  # (kind, android_id) -> call times

    def over_limit(self, kind, device, limit):
        q, now = self.hits[(kind, device)], time.monotonic()
        q.append(now)
        while q and q[0] <= now - WINDOW:
            q.popleft()
        return len(q) > limit

    def add_message(self, device, direction, text, author):
        msg = {"id": self.next_msg_id, "direction": direction, "text": text, "author": author,
               "created_at": datetime.now(timezone.utc).isoformat(timespec="seconds")}
        self.next_msg_id += 1
        self.messages[device].append(msg)
        return msg


def sub_url(acc, port):
    return acc["subscription_url"] or f"http://127.0.0.1:{port}/sub/{acc['token']}"


def routing_version():
    try:
        with open(ROUTING_FILE, encoding="utf-8") as f:
            return int(json.load(f).get("version", 0))
    except (OSError, ValueError, AttributeError):
        return 0


class Handler(BaseHTTPRequestHandler):
    server_version = "backend-stub/1"

    @property
    def st(self):
        return self.server.state

    def send(self, code, payload, ctype="application/json", headers=None):
        body = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            data = json.loads(raw or b"{}")
        except ValueError:
            raise BadRequest("bad json")
        if not isinstance(data, dict):
            raise BadRequest("body must be an object")
        return data

    def dispatch(self, method):
        url = urlsplit(self.path)
        route = self.ROUTES.get((method, url.path))
        try:
            if route:
                return route(self, url)
            if method == "GET" and url.path.startswith("/sub/"):
                return self.subscription(url.path[len("/sub/"):])
            self.send(404, {"status": "error", "error": "not found"})
        except BadRequest as e:
            self.send(400, {"status": "error", "error": str(e)})
        except OSError as e:  # e.g. routing.json / servers.txt missing
            self.send(500, {"status": "error", "error": str(e)})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    # --- client API ---------------------------------------------------------
    def start(self, _url):
        b, port = self.body(), self.server.server_address[1]
        dev = str(b.get("android_id") or "")
        with self.st.lock:
            if self.st.over_limit("start", dev, START_LIMIT):
                return self.send(200, {"status": "rate_limited"})
            acc = self.st.accounts.get(dev)
            if acc is None:
                if b.get("claim") is True and dev:
                    self.st.claimed.add(dev)  # recorded only; nothing is granted here
                if dev in self.st.claimed:
                    return self.send(200, {"status": "unavailable"})
                return self.send(200, {"status": "offer", "trial_days": self.st.trial_days,
                                       "trial_gb": self.st.trial_gb})
            out = {"status": acc["status"], "subscription_name": "vv", "days_left": acc["days_left"],
                   "starts_on_first_use": False, "support_enabled": acc["support_enabled"],
                   "routing_version": routing_version()}
            if acc["status"] in ("active", "limited"):
                out["subscription_url"] = sub_url(acc, port)
        self.send(200, out)

    def routing(self, _url):
        with open(ROUTING_FILE, "rb") as f:
            self.send(200, f.read())

    def subscription(self, token):
        with self.st.lock:
            acc = self.st.tokens.get(token)
            acc = dict(acc) if acc else None
        if acc is None:
            return self.send(404, {"status": "error", "error": "unknown subscription"})
        with open(SERVERS_FILE, encoding="utf-8") as f:
            lines = [ln.strip() for ln in f if ln.strip()]
        expire = int(time.time()) + acc["days_left"] * 86400
        info = f"upload={acc['upload']}; download={acc['download']}; total={acc['total']}; expire={expire}"
        self.send(200, base64.b64encode("\n".join(lines).encode()), "text/plain; charset=utf-8",
                  {"Subscription-Userinfo": info})

    def link_request(self, _url):
        dev = str(self.body().get("android_id") or "")
        if not dev:
            raise BadRequest("android_id required")
        with self.st.lock:
            now = time.monotonic()
            for c, rec in list(self.st.codes.items()):  # drop expired, never-granted codes
                if rec["expires"] <= now and not rec["granted"]:
                    del self.st.codes[c]
            self.st.codes.pop(self.st.device_code.pop(dev, None), None)
            code = f"{secrets.randbelow(10**6):06d}"
            while code in self.st.codes:
                code = f"{secrets.randbelow(10**6):06d}"
            self.st.codes[code] = {"device": dev, "expires": now + self.st.link_ttl, "granted": False}
            self.st.device_code[dev] = code
        self.send(200, {"status": "ok", "code": code, "ttl_seconds": self.st.link_ttl})

    def link_grant(self, _url):
        b = self.body()
        dev, code = str(b.get("android_id") or ""), str(b.get("code") or "").strip()
        with self.st.lock:
            if self.st.over_limit("grant", dev, GRANT_LIMIT):
                return self.send(200, {"status": "rate_limited"})
            rec = self.st.codes.get(code)
            if rec is None or rec["expires"] <= time.monotonic():
                return self.send(200, {"status": "bad_code"})
            acc = self.st.accounts.get(dev)
            if acc is None:
                return self.send(200, {"status": "no_subscription"})
            self.st.accounts[rec["device"]] = acc
            rec["granted"] = True
        self.send(200, {"status": "ok"})

    def link_status(self, _url):
        b = self.body()
        dev, code = str(b.get("android_id") or ""), str(b.get("code") or "").strip()
        with self.st.lock:
            rec = self.st.codes.get(code)
            if rec is None or rec["device"] != dev:
                status = "bad_code"
            elif rec["granted"]:
                status = "ok"
            else:
                status = "pending" if rec["expires"] > time.monotonic() else "bad_code"
        self.send(200, {"status": status})

    def support_messages(self, url):
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        dev = q.get("android_id", "")
        if not dev:
            raise BadRequest("android_id required")
        try:
            limit = max(1, min(int(q.get("limit", 30)), 500))
            after = int(q["after"]) if q.get("after") else None
            before = int(q["before"]) if q.get("before") else None
        except ValueError:
            raise BadRequest("limit/after/before must be integers")
        with self.st.lock:
            msgs = [m for m in self.st.messages.get(dev, [])
                    if (after is None or m["id"] > after) and (before is None or m["id"] < before)]
        page = msgs[:limit] if after is not None else msgs[-limit:]
        self.send(200, {"status": "ok", "messages": page, "has_more": len(msgs) > limit})

    def post_message(self, direction, author):
        b = self.body()
        dev, text = str(b.get("android_id") or ""), b.get("text")
        if not dev or not isinstance(text, str) or not text.strip():
            raise BadRequest("android_id and non-blank text required")
        with self.st.lock:
            msg = self.st.add_message(dev, direction, text, author)
        self.send(200, {"status": "ok", "message": msg})

    def support_send(self, _url):
        self.post_message("in", "user")

    # --- admin (used by a run's or a test's own calls) ----------------------
    def admin_account(self, _url):
        b, port = self.body(), self.server.server_address[1]
        dev, status = str(b.get("android_id") or ""), b.get("status")
        if not dev or status not in STATUSES:
            raise BadRequest(f"android_id and status in {STATUSES} required")
        try:
            acc = {"status": status, "days_left": int(b.get("days_left", 30)),
                   "support_enabled": bool(b.get("support_enabled", False)),
                   "subscription_url": b.get("subscription_url") or None,
                   "token": secrets.token_hex(16),
                   "upload": int(b.get("upload", 1073741824)),
                   "download": int(b.get("download", 2147483648)),
                   "total": int(b.get("total", 107374182400))}
        except (TypeError, ValueError):
            raise BadRequest("days_left/upload/download/total must be integers")
        with self.st.lock:
            self.st.accounts[dev] = acc
            self.st.tokens[acc["token"]] = acc
        self.send(200, {"status": "ok", "subscription_url": sub_url(acc, port)})

    def admin_reply(self, _url):
        self.post_message("out", "support")

    def admin_state(self, url):
        dev = parse_qs(url.query).get("android_id", [""])[-1]
        with self.st.lock:
            acc = self.st.accounts.get(dev)
            acc = dict(acc, subscription_url=sub_url(acc, self.server.server_address[1])) if acc else None
            claimed = dev in self.st.claimed
        self.send(200, {"status": "ok", "account": acc, "claimed": claimed})

    ROUTES = {
        ("POST", "/api/v1/start"): start,
        ("GET", "/api/v1/routing"): routing,
        ("POST", "/api/v1/link/request"): link_request,
        ("POST", "/api/v1/link/grant"): link_grant,
        ("POST", "/api/v1/link/status"): link_status,
        ("GET", "/api/v1/support/messages"): support_messages,
        ("POST", "/api/v1/support/send"): support_send,
        ("POST", "/admin/account"): admin_account,
        ("POST", "/admin/support/reply"): admin_reply,
        ("GET", "/admin/state"): admin_state,
    }


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=0, help="0 = any free port")
    p.add_argument("--trial-days", type=int, default=3)
    p.add_argument("--trial-gb", type=int, default=10, help="0 = unlimited")
    p.add_argument("--link-ttl", type=int, default=300, help="link code lifetime, seconds")
    a = p.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    srv.state = State(a.trial_days, a.trial_gb, a.link_ttl)
    print(f"listening on http://127.0.0.1:{srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
