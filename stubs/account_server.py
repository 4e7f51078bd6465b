#!/usr/bin/env python3
"""Account API stub for LormeNo Security (python3 standard library only).

A stand-in for the app's account backend, written from the calls of
data/remote/DefaultLormeNoApiService alone. It keeps everything in memory:
accounts named by bearer token (given with --account), the devices registered
against each account (refused past the plan's device limit), stored scan
sessions, and the subscription built from what was registered. Hash and URL
checks are answered from the lists given with --threat-hash and --blocked-url.
Every answer is an envelope {"success", "message", "data", "error"}.

    python3 stubs/account_server.py --port 8000 --account demo-token:premium:3

--port 0 takes a free port; the first line printed names the address.
"""
import argparse
import itertools
import json
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# device_type as the app sends it -> the breakdown's field.
BREAKDOWN_FIELDS = {"desktop": "desktops", "laptop": "laptops", "tablet": "tablets", "mobile": "mobiles"}
DEVICE_FIELDS = ("device_identifier", "device_name", "platform", "device_type")
SCAN_FIELDS = ("device_identifier", "scan_type", "overall_verdict", "items_checked", "started_at", "completed_at")


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class State:
    def __init__(self, accounts, threats, blocked_urls):
        self.lock = threading.Lock()
        self.accounts = accounts        # token -> {"plan_key", "device_limit", "devices": {identifier: device}, "scans": []}
        self.threats = threats          # lower-case sha256 -> threat name
        self.blocked_urls = blocked_urls
        self.ids = itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, data=None, message=None, error_code=None, details=None):
        ok = status < 400
        body = {"success": ok, "message": message, "data": data,
                "error": None if ok else {"code": error_code, "message": message, "details": details}}
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def account(self):
        auth = self.headers.get("Authorization") or ""
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
        return self.state.accounts.get(token)

    def missing(self, body, fields):
        absent = [f for f in fields if body.get(f) in (None, "")]
        if absent:
            self.reply(422, message="Missing fields: " + ", ".join(absent), error_code="validation_error",
                       details={f: ["This field is required."] for f in absent})
        return bool(absent)

    def do_GET(self):
        if self.path != "/api/v1/subscription":
            return self.reply(404, message="Not found: " + self.path, error_code="not_found")
        account = self.account()
        if account is None:
            return self.reply(401, message="Invalid or missing token.", error_code="unauthorized")
        with self.state.lock:
            self.reply(200, data=subscription(account))

    def do_POST(self):
        try:
            body = self.body()
        except ValueError:
            return self.reply(400, message="Body is not JSON.", error_code="bad_request")
        if self.path == "/api/v1/reputation/hashes":
            return self.reply(200, data=[self.hash_result(h) for h in body.get("hashes", [])])
        if self.path == "/api/v1/reputation/url":
            if self.missing(body, ("url",)):
                return
            blocked = body["url"] in self.state.blocked_urls
            return self.reply(200, data={"url": body["url"],
                                         "verdict": "confirmed_malicious" if blocked else "no_known_threat_detected"})
        if self.path not in ("/api/v1/devices", "/api/v1/scan-sessions"):
            return self.reply(404, message="Not found: " + self.path, error_code="not_found")
        account = self.account()
        if account is None:
            return self.reply(401, message="Invalid or missing token.", error_code="unauthorized")
        with self.state.lock:
            if self.path == "/api/v1/devices":
                self.register(account, body)
            else:
                self.store_scan(account, body)

    def hash_result(self, sha256):
        name = self.state.threats.get(sha256.lower())
        return {"sha256": sha256, "verdict": "confirmed_malicious" if name else "no_known_threat_detected",
                "threat_name": name, "severity": "critical" if name else None,
                "confidence": 1.0 if name else 0.0, "is_known_threat": name is not None}

    def register(self, account, body):
        if self.missing(body, DEVICE_FIELDS):
            return
        devices = account["devices"]
        known = devices.get(body["device_identifier"])
        # Registering a known device again updates it and takes no new seat.
        if known is None and len(devices) >= account["device_limit"]:
            return self.reply(403, message="Device limit reached: the %s plan allows %d devices."
                              % (account["plan_key"], account["device_limit"]), error_code="device_limit_reached")
        device = {"id": known["id"] if known else "dev-%d" % next(self.state.ids),
                  "device_identifier": body["device_identifier"], "device_name": body["device_name"],
                  "platform": body["platform"], "device_type": body["device_type"],
                  "status": "active", "last_seen_at": now()}
        devices[body["device_identifier"]] = device
        self.reply(200 if known else 201, data=device, message="Device registered.")

    def store_scan(self, account, body):
        if self.missing(body, SCAN_FIELDS):
            return
        session = dict(body, id="scan-%d" % next(self.state.ids))
        account["scans"].append(session)
        device = account["devices"].get(body["device_identifier"])
        if device:
            device["last_seen_at"] = now()
        self.reply(201, data={"id": session["id"], "findings_stored": len(body.get("findings") or [])},
                   message="Scan session stored.")


def subscription(account):
    devices = list(account["devices"].values())
    limit = account["device_limit"]
    breakdown = {field: 0 for field in BREAKDOWN_FIELDS.values()}
    for device in devices:
        field = BREAKDOWN_FIELDS.get(device["device_type"])
        if field:
            breakdown[field] += 1
    used = len(devices)
    return {
        "plan": {"name": account["plan_key"].capitalize(), "key": account["plan_key"], "device_limit": limit,
                 "status": "active", "expires_at": None},
        "entitlements": {"total_allocated": used, "device_limit": limit, "remaining_seats": max(limit - used, 0),
                         "is_limit_reached": used >= limit, "breakdown": breakdown,
                         "summary_text": "%d of %d devices protected" % (used, limit)},
        "devices": devices,
    }


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--account", action="append", default=[], metavar="TOKEN:PLAN:DEVICE_LIMIT")
    parser.add_argument("--threat-hash", action="append", default=[], metavar="SHA256=THREAT_NAME")
    parser.add_argument("--blocked-url", action="append", default=[], metavar="URL")
    args = parser.parse_args()
    accounts = {}
    for spec in args.account:
        token, plan, limit = spec.rsplit(":", 2)
        accounts[token] = {"plan_key": plan, "device_limit": int(limit), "devices": {}, "scans": []}
    threats = dict((h.lower(), name) for h, name in (spec.split("=", 1) for spec in args.threat_hash))
    Handler.state = State(accounts, threats, set(args.blocked_url))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("account stub listening on http://%s:%d" % server.server_address[:2], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
