#!/usr/bin/env python3
"""Stand-in for a Consul agent, not Consul itself: serves only GET /v1/agent/services on 127.0.0.1.

Usage: consul_agent.py PORT SERVICES_FILE
SERVICES_FILE holds service definitions in Consul's config-file form,
{"services": [{"id", "name", "address", "port", "tags", "meta"}]}; it is read on each request.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def agent_services(path):
    with open(path) as f:
        definitions = json.load(f).get("services", [])
    services = {}
    for d in definitions:
        service_id = d.get("id", d["name"])
        services[service_id] = {"ID": service_id, "Service": d["name"], "Tags": d.get("tags", []),
                                "Meta": d.get("meta", {}), "Port": d.get("port", 0),
                                "Address": d.get("address", "")}
    return services


def serve_json(port, path, answer):
    """Serves GET path on 127.0.0.1:port with the JSON of answer(), read anew on each request; 404 elsewhere."""
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] != path:
                self.send_error(404)
                return
            body = json.dumps(answer()).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    HTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    serve_json(int(sys.argv[1]), "/v1/agent/services", lambda: agent_services(sys.argv[2]))
