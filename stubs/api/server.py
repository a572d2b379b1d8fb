#!/usr/bin/env python3
"""Stand-in for the app's content API (Constants.API_URL), which cannot be reached from here.

A small working server written from the app's callers (APIController, Synchroniser):
  POST /api/oauth/token.php  OAuth2 password grant as scribejava sends it; issues random bearer tokens
  POST /api/login.php        the user for a valid bearer token, 401 otherwise
  POST /api/retrieve.php     categories, entries edited after `from`, <channel>_closed ids, access window
  GET  /images/uploads/...   the image files named by the entries (from images/uploads beside this file)
Users, clients, categories and entries are read from the data file at each request.

Start: python3 stubs/api/server.py [--port 8099] [--data stubs/api/data.json] [--token-lifetime 3600]
"""
import argparse
import base64
import json
import os
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
UPLOADS = os.path.join(HERE, "images", "uploads")
tokens = {}  # access token -> (username, expiry time)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def data(self):
        with open(self.server.data_file) as f:
            return json.load(f)

    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode()
        return {k: v[0] for k, v in parse_qs(body).items()}

    def user(self, data):
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
        username, expires = tokens.get(token, (None, 0))
        if username is None or expires < time.time():
            return None
        return data["users"].get(username)

    def do_GET(self):
        if not self.path.startswith("/images/uploads/"):
            return self.reply(404, {"error": "not_found"})
        path = os.path.realpath(os.path.join(UPLOADS, self.path[len("/images/uploads/"):]))
        if not path.startswith(UPLOADS + os.sep) or not os.path.isfile(path):
            return self.reply(404, {"error": "not_found"})
        with open(path, "rb") as f:
            self.reply(200, f.read(), "image/png" if path.endswith(".png") else "image/jpeg")

    def do_POST(self):
        data = self.data()
        form = self.form()
        if self.path == "/api/oauth/token.php":
            return self.token(data, form)
        user = self.user(data)
        if user is None:
            return self.reply(401, {"error": "invalid_token"})
        if self.path == "/api/login.php":
            return self.reply(200, {"student_id": user["student_id"], "name": user["name"]})
        if self.path == "/api/retrieve.php":
            return self.reply(200, self.retrieve(data, user, int(form.get("from", "0"))))
        self.reply(404, {"error": "not_found"})

    def token(self, data, form):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Basic "):
            client_id, _, client_secret = base64.b64decode(auth[6:]).decode().partition(":")
        else:
            client_id, client_secret = form.get("client_id"), form.get("client_secret")
        if data["clients"].get(client_id) != client_secret:
            return self.reply(401, {"error": "invalid_client"})
        if form.get("grant_type") != "password":
            return self.reply(400, {"error": "unsupported_grant_type"})
        user = data["users"].get(form.get("username"))
        if user is None or user["password"] != form.get("password"):
            return self.reply(400, {"error": "invalid_grant", "error_description": "Wrong student id or password"})
        token = secrets.token_hex(20)
        tokens[token] = (form["username"], time.time() + self.server.token_lifetime)
        self.reply(200, {"access_token": token, "token_type": "Bearer", "expires_in": self.server.token_lifetime})

    def retrieve(self, data, user, since):
        base = "http://" + self.headers["Host"]
        entries = {}
        for channel, rows in data["entries"].items():
            entries[channel] = [self.entry(row, base) for row in rows
                                if row.get("status", "open") == "open" and row["edit_date"] > since]
            entries[channel + "_closed"] = [row["entry_id"] for row in rows
                                            if row.get("status") == "closed" and row["edit_date"] > since]
        return {"categories": data["categories"], "entries": entries,
                "access_from": user["access_from"], "access_to": user["access_to"]}

    @staticmethod
    def entry(row, base):
        out = {}
        for key, value in row.items():
            if key == "status":
                continue
            if isinstance(value, str) and value.startswith("/images/uploads/"):
                value = base + value
            out[key] = value
        return out


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's content API")
    parser.add_argument("--port", type=int, default=8099)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--token-lifetime", type=int, default=3600)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data_file = args.data
    server.token_lifetime = args.token_lifetime
    print("API stand-in listening on http://localhost:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
