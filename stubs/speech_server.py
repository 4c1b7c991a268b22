#!/usr/bin/env python3
"""Speech server stand-in for https://speech-api.example/speechsynthesis/voice/getForKds.

Speaks the posted `txt` into a WAV with Debian's espeak-ng (Mandarin voice, `spd` sets the rate)
and answers {"success":true,"result":{"voice":"<base64 wav>"}}; an empty `txt` answers
{"success":false,"errors":[...]}. It serves HTTPS on 127.0.0.1:443 with a self-signed certificate
for speech-api.example that it makes on start, and writes into OUTDIR (default target/speech-stub)
what the app's JVM needs to reach it: `hosts` (for -Djdk.net.hosts.file=) and `truststore.p12`
(for -Djavax.net.ssl.trustStore=, password changeit).

Usage: python3 stubs/speech_server.py [OUTDIR]
"""
import base64
import http.server
import json
import os
import ssl
import subprocess
import sys

from log_server import send_json

HOST = "speech-api.example"


def make_certificate(out):
    os.makedirs(out, exist_ok=True)
    cert, key, store = (os.path.join(out, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST,
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "speech", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    with open(os.path.join(out, "hosts"), "w") as hosts:
        hosts.write("127.0.0.1 %s localhost\n" % HOST)
    return cert, key


def speak(text, spd):
    rate = 80 + 20 * int(spd if spd is not None else 5)
    return subprocess.run(["espeak-ng", "-v", "cmn", "-s", str(rate), "--stdout", text],
                          check=True, capture_output=True).stdout


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/speechsynthesis/voice/getForKds":
            self.send_error(404)
            return
        params = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        text = str(params.get("txt") or "").strip()
        if text:
            voice = base64.b64encode(speak(text, params.get("spd"))).decode()
            answer = {"success": True, "result": {"voice": voice}}
        else:
            answer = {"success": False, "errors": ["txt is empty"]}
        print("speech:", text or "(empty)", flush=True)
        send_json(self, answer)


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else "target/speech-stub"
    cert, key = make_certificate(out)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("speech server on https://%s (127.0.0.1:443), settings in %s" % (HOST, out), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
