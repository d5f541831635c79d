#!/usr/bin/env python3
# Stand-in for the OpenVPN executable (libovpnexec.so), written for this project: the real, patched
# OpenVPN is not in the tree. It reads the config it is given, connects to the management socket
# named there (under Robolectric the socket path holds the loopback TCP port of the device
# stand-in's LocalSocket) and speaks the management protocol as OpenVpnManagementThread expects:
# hold, state changes, the credentials prompt (checked against the accounts file the API server
# stand-in writes, one "user password" line per issued account), the NEED-OK requests for ifconfig,
# routes, DNS and the tun, CONNECTED, then byte counts that grow. It carries no traffic. It exits on
# "signal SIGINT", on SIGINT or SIGTERM, or when the socket closes.
# Usage: openvpn.py --accounts FILE --config FILE
import random
import re
import shlex
import signal
import socket
import sys
import time

PUSHED = [
    ("IFCONFIG", "10.8.0.6 255.255.255.0 1500 subnet"),
    ("ROUTE", "0.0.0.0 128.0.0.0 10.8.0.1"),
    ("ROUTE", "128.0.0.0 128.0.0.0 10.8.0.1"),
    ("DNSSERVER", "10.8.0.1"),
    ("PERSIST_TUN_ACTION", "tun"),
    ("OPENTUN", "tun"),
]


def log(text):
    print("openvpn stand-in: " + text, flush=True)


class Management:
    def __init__(self, sock):
        self.sock = sock
        self.pending = b""
        self.interval = 2

    def send(self, line):
        self.sock.sendall((line + "\n").encode("utf-8"))

    def read_line(self, timeout=None):
        """The next line from the app, or None on timeout; EOFError when the socket closes."""
        self.sock.settimeout(timeout)
        while b"\n" not in self.pending:
            try:
                data = self.sock.recv(2048)
            except socket.timeout:
                return None
            if not data:
                raise EOFError()
            self.pending += data
        line, self.pending = self.pending.split(b"\n", 1)
        line = line.decode("utf-8").rstrip("\r")
        if line == "signal SIGINT":
            raise EOFError()
        match = re.match(r"bytecount (\d+)$", line)
        if match and int(match.group(1)) > 0:
            self.interval = int(match.group(1))
        return line

    def expect(self, prefix):
        """Reads lines until one starts with prefix, and returns it."""
        while True:
            line = self.read_line()
            if line.startswith(prefix):
                return line
            log("got: " + line)


def state(name, extra=""):
    return ">STATE:%d,%s,%s" % (int(time.time()), name, extra)


def known_accounts(path):
    accounts = set()
    try:
        with open(path) as f:
            for line in f:
                parts = line.split()
                if len(parts) == 2:
                    accounts.add((parts[0], parts[1]))
    except IOError:
        pass
    return accounts


def session(mgmt, accounts_file, remote):
    mgmt.send(">INFO:OpenVPN Management Interface Version 3 -- stand-in")
    mgmt.send(">HOLD:Waiting for hold release:0")
    mgmt.expect("hold release")
    mgmt.send(state("WAIT"))
    mgmt.send(state("AUTH"))
    mgmt.send(">PASSWORD:Need 'Auth' username/password")
    user = shlex.split(mgmt.expect("username 'Auth' "))[2]
    password = shlex.split(mgmt.expect("password 'Auth' "))[2]
    # The app puts its 16-hex connection id before the account name.
    account = re.sub(r"^[0-9a-f]{16}_", "", user)
    if (account, password) not in known_accounts(accounts_file):
        log("refused " + account)
        mgmt.send(">PASSWORD:Verification Failed: 'Auth'")
        mgmt.send(state("EXITING", "auth-failure"))
        return
    mgmt.send(state("GET_CONFIG"))
    mgmt.send(state("ASSIGN_IP", ",10.8.0.6"))
    for name, value in PUSHED:
        mgmt.send(">NEED-OK:Need '%s' confirmation MSG:%s" % (name, value))
        log("needok %s: %s" % (name, mgmt.expect("needok '%s' " % name).split(" ", 2)[2]))
    mgmt.send(state("CONNECTED", "SUCCESS,10.8.0.6,%s,%s" % remote))
    received = sent = 0
    next_count = time.time() + mgmt.interval
    while True:
        if mgmt.read_line(max(0.0, next_count - time.time())) is not None:
            continue
        received += random.randint(20000, 90000)
        sent += random.randint(5000, 30000)
        mgmt.send(">BYTECOUNT:%d,%d" % (received, sent))
        next_count = time.time() + mgmt.interval


def main(argv):
    args = dict(zip(argv[1::2], argv[2::2]))
    management = None
    remote = ("", "")
    with open(args["--config"]) as f:
        for line in f:
            words = line.split()
            if words[:1] == ["management"]:
                management = words[1]
            elif words[:1] == ["remote"]:
                remote = (words[1], words[2])
    with open(management) as f:
        port = int(f.read().strip())
    sock = socket.create_connection(("127.0.0.1", port))
    log("management on port %d, remote %s %s" % ((port,) + remote))

    def stop(signum, frame):
        raise EOFError()

    signal.signal(signal.SIGINT, stop)
    signal.signal(signal.SIGTERM, stop)
    try:
        session(Management(sock), args["--accounts"], remote)
    except (EOFError, OSError):
        pass
    try:
        sock.close()
    except OSError:
        pass
    log("exiting")


if __name__ == "__main__":
    main(sys.argv)
