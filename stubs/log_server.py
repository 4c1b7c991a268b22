#!/usr/bin/env python3
"""Back-office server stand-in for the app's log upload: POST /log/upload on 127.0.0.1:PORT.

Stores each posted {deviceId, fileName, content} as DIR/deviceId/fileName and answers
{"success":true}; a body without those fields answers {"success":false,"errors":[...]}.
Sign in on the TV with http://127.0.0.1:PORT as the server address.

Usage: python3 stubs/log_server.py PORT [DIR]   (DIR defaults to target/uploaded-logs)
"""
import http.server
import json
import os
import sys

STORE = "target/uploaded-logs"


def send_json(handler, answer):
    body = json.dumps(answer).encode()
    handler.send_response(200)
    handler.send_header("Content-Type", "application/json")
    handler.send_header("Content-Length", str(len(body)))
    handler.end_headers()
    handler.wfile.write(body)


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/log/upload":
            self.send_error(404)
            return
        try:
            params = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            device, name, content = params["deviceId"], params["fileName"], params["content"]
        except (ValueError, KeyError, TypeError) as e:
            answer = {"success": False, "errors": ["deviceId, fileName and content are required: %s" % e]}
        else:
            folder = os.path.join(STORE, os.path.basename(str(device)))
            os.makedirs(folder, exist_ok=True)
            path = os.path.join(folder, os.path.basename(str(name)))
            with open(path, "w", encoding="utf-8") as f:
                f.write(str(content))
            print("stored", path, flush=True)
            answer = {"success": True}
        send_json(self, answer)


if __name__ == "__main__":
    port = int(sys.argv[1])
    STORE = sys.argv[2] if len(sys.argv) > 2 else STORE
    print("log server on http://127.0.0.1:%d, storing in %s" % (port, STORE), flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
