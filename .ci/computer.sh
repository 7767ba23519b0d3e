#!/usr/bin/env bash
# Starts the computer that the SSH tests connect to: Debian's OpenSSH server on 127.0.0.1:2222,
# with its own host key and a test user signing in with a password. Idempotent; needs root.
set -euo pipefail
dir=/tmp/tellalix-sshd
user=tellalix
password=tellalix-test-password
id "$user" >/dev/null 2>&1 || useradd --create-home --shell /bin/sh "$user"
echo "$user:$password" | chpasswd
mkdir -p "$dir" /run/sshd
[ -f "$dir/host_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/host_ed25519"
cat > "$dir/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port 2222
HostKey $dir/host_ed25519
PasswordAuthentication yes
KbdInteractiveAuthentication no
PermitRootLogin no
UsePAM yes
AllowTcpForwarding yes
Subsystem sftp internal-sftp
PidFile $dir/sshd.pid
CONF
if [ -f "$dir/sshd.pid" ] && kill -0 "$(cat "$dir/sshd.pid")" 2>/dev/null; then exit 0; fi
/usr/sbin/sshd -f "$dir/sshd_config"
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null && exit 0; sleep 0.1; done
echo "sshd did not start on 127.0.0.1:2222" >&2; exit 1
