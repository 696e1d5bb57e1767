#!/usr/bin/env python3
"""Stand-in for the meters server that the app's SendRepository posts to.

It runs on this machine, keeps in memory what each address receives and answers 400 when a body is
not what the app sends: {"meters": [{"deviceUId": ..., "packageData": ..., ...}, ...]}, and on the
reserve address also "error", the text of the failure that led to the reserve send.

    python3 stubs/meters-server/server.py [port]      (port 8765 by default)

POST /meters and POST /reserve take a send; GET /meters and GET /reserve list what was received.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

received = {"/meters": [], "/reserve": []}


def is_send(path, body):
    meters = body.get("meters") if isinstance(body, dict) else None
    if not isinstance(meters, list):
        return False
    if not all(isinstance(m, dict) and isinstance(m.get("deviceUId"), str)
               and isinstance(m.get("packageData"), str) for m in meters):
        return False
    return path != "/reserve" or isinstance(body.get("error"), str)


class Handler(BaseHTTPRequestHandler):

    def do_POST(self):
        if self.path not in received:
            return self.answer(404, {"error": "unknown address " + self.path})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = None
        if not is_send(self.path, body):
            return self.answer(400, {"error": "not a send of meters"})
        received[self.path].append(body)
        self.answer(200, {"received": len(body["meters"])})

    def do_GET(self):
        if self.path not in received:
            return self.answer(404, {"error": "unknown address " + self.path})
        self.answer(200, received[self.path])

    def answer(self, code, content):
        data = json.dumps(content).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("meters server stand-in on http://localhost:%d" % port, flush=True)
    server.serve_forever()
