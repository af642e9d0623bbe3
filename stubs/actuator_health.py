#!/usr/bin/env python3
"""Stand-in for one Spring Boot service's actuator, not a real service: serves only
GET /actuator/health on 127.0.0.1, answering {"status": STATUS}.

Usage: actuator_health.py PORT STATUS
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/actuator/health":
            self.send_error(404)
            return
        body = json.dumps({"status": sys.argv[2]}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
