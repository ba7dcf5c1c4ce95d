#!/usr/bin/env bash
# A local RDP host for tries and tests (run as root): Debian's xrdp with TLS and an Xvnc session for the user
# rdpuser (password rdppass); the session's desktop is a blue root window with an xterm. Starts xrdp-sesman and
# xrdp on 127.0.0.1:3389 unless they listen already. Needs the packages xrdp, tigervnc-standalone-server, xterm and
# x11-xserver-utils.
set -e
id rdpuser >/dev/null 2>&1 || useradd -m -s /bin/bash rdpuser
echo 'rdpuser:rdppass' | chpasswd
cat > /home/rdpuser/startwm.sh <<'WM'
#!/bin/sh
xsetroot -solid '#3366cc'
exec xterm -geometry 80x24+20+20
WM
chmod 755 /home/rdpuser/startwm.sh
chown rdpuser: /home/rdpuser/startwm.sh
# TLS without RDP encryption, the Xvnc session first, listening on loopback
python3 - <<'PY'
import re
p = '/etc/xrdp/xrdp.ini'
s = open(p).read()
s = re.sub(r'(?m)^security_layer=.*$', 'security_layer=tls', s)
s = re.sub(r'(?m)^crypt_level=.*$', 'crypt_level=none', s)
s = re.sub(r'(?m)^port=3389$', 'port=tcp://127.0.0.1:3389', s)
xvnc = re.search(r'(?ms)^\[Xvnc\].*?(?=^\[)', s).group(0)
s = s.replace(xvnc, '')
s = re.sub(r'(?m)^\[Xorg\]', xvnc + '[Xorg]', s, count=1)
open(p, 'w').write(s)
PY
# running means listening (a killed xrdp can leave processes of its name behind)
listening() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
listening 3350 || (xrdp-sesman -n >/dev/null 2>&1 &)
listening 3389 || (xrdp -n >/dev/null 2>&1 &)
for i in $(seq 50); do
  listening 3389 && exit 0
  sleep 0.2
done
echo "xrdp did not start" >&2
exit 1
