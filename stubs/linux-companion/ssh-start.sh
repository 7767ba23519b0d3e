#!/bin/sh
# Stand-in for the helper that the app installs on the user's computer (the real one is not part
# of this project): starts helper.py on 127.0.0.1 at a free port, detached from the SSH exec
# channel, waits until it listens and passes on its one POCKET_WORK_SSH line, then exits 0.
# When it cannot start, prints a POCKET_WORK_ERROR line and exits 1.
dir=$(cd "$(dirname "$0")" && pwd) || exit 1
fail() { echo "POCKET_WORK_ERROR {\"code\":\"$1\"}"; exit 1; }
command -v python3 >/dev/null 2>&1 || fail state_failed
ready=$(mktemp "$dir/.ready.XXXXXX") || fail state_failed
trap 'rm -f "$ready" "$ready.tmp"' EXIT
setsid nohup python3 "$dir/helper.py" "$ready" "${POCKET_WORK_AGENT:-codex}" </dev/null >>"$dir/helper.log" 2>&1 &
pid=$!
for _ in $(seq 100); do
  if [ -s "$ready" ]; then
    line=$(cat "$ready")
    case "$line" in POCKET_WORK_SSH*) echo "$line"; exit 0 ;; *) echo "$line"; exit 1 ;; esac
  fi
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.1
done
kill "$pid" 2>/dev/null
fail state_failed
