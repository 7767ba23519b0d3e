# Stand-in for the helper that the app installs on the user's computer (the real one is not part
# of this project): a loopback HTTP server with only the download routes that the app calls,
# Debian's python3 standard library only. Started by ssh-start.sh as: helper.py READY_FILE AGENT.
# It replaces a helper left running by an earlier start, creates the workspace ($HOME/PocketWork,
# 0700), listens on 127.0.0.1 at a free port with a new token, and writes its POCKET_WORK_SSH line
# to READY_FILE once it listens.
import hmac, http.server, json, mimetypes, os, secrets, shutil, signal, sys, urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
PIDFILE = os.path.join(HERE, "helper.pid")
HOME = os.path.realpath(os.path.expanduser("~"))
WORKSPACE = os.path.join(HOME, "PocketWork")
TOKEN = secrets.token_urlsafe(32)


def publish(ready, line):
    with open(ready + ".tmp", "w") as out:
        out.write(line + "\n")
    os.replace(ready + ".tmp", ready)


def replace_earlier():
    try:
        with open(PIDFILE) as source:
            pid = int(source.read().strip())
        with open("/proc/%d/cmdline" % pid, "rb") as source:
            if os.path.basename(__file__).encode() in source.read():
                os.kill(pid, signal.SIGTERM)
    except (OSError, ValueError):
        pass
    with open(PIDFILE, "w") as out:
        out.write(str(os.getpid()))


class Handler(http.server.BaseHTTPRequestHandler):
    def fail(self, status, message):
        body = json.dumps({"error": {"message": message}}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        supplied = self.headers.get("Authorization", "")
        if not hmac.compare_digest(supplied.encode(), ("Bearer " + TOKEN).encode()):
            return self.fail(401, "Unauthorized.")
        roots = {"/api/files/download": WORKSPACE, "/api/browse/download": HOME}
        if url.path not in roots:
            return self.fail(404, "Unknown route.")
        path = urllib.parse.parse_qs(url.query).get("path", [""])[0]
        relative = url.path == "/api/files/download"
        if not path or os.path.isabs(path) == relative:
            return self.fail(400, "Give a path relative to the workspace." if relative else "Give an absolute path.")
        root = os.path.realpath(roots[url.path])
        target = os.path.realpath(os.path.join(root, path))
        if os.path.commonpath([root, target]) != root:
            return self.fail(403, "That path is outside the allowed folder.")
        if not os.path.exists(target) or os.path.isdir(target):
            return self.fail(404, "File not found.")
        with open(target, "rb") as source:
            size = os.fstat(source.fileno()).st_size
            self.send_response(200)
            self.send_header("Content-Type", mimetypes.guess_type(target)[0] or "application/octet-stream")
            self.send_header("Content-Length", str(size))
            self.end_headers()
            shutil.copyfileobj(source, self.wfile)

    def log_message(self, format, *args):
        pass


def main():
    ready, agent = sys.argv[1], sys.argv[2]
    replace_earlier()
    try:
        os.makedirs(WORKSPACE, mode=0o700, exist_ok=True)
        os.chmod(WORKSPACE, 0o700)
    except OSError:
        return publish(ready, 'POCKET_WORK_ERROR {"code":"state_failed"}')
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    server.daemon_threads = True
    publish(ready, "POCKET_WORK_SSH " + json.dumps({
        "port": server.server_address[1], "token": TOKEN, "home": HOME, "workspace": WORKSPACE,
        "version": "0.1.12", "agent": agent, "upgradePending": False}))
    server.serve_forever()


if __name__ == "__main__":
    main()
