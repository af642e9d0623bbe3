#!/usr/bin/env python3
"""Stand-in for one Spring Boot service's actuator, not a real service: serves only
GET /actuator/health on 127.0.0.1, answering {"status": STATUS}.

Usage: actuator_health.py PORT STATUS
"""
import sys

from consul_agent import serve_json

if __name__ == "__main__":
    serve_json(int(sys.argv[1]), "/actuator/health", lambda: {"status": sys.argv[2]})
