"""State of the stand-in board, shared by the stand-in board programs in stubs/board/bin.

Stand-in for the kernel and system state of the Phytec board that the board's programs
(busybox ifconfig/route/ps, minit's msvc, iptables, hwclock, pcmcia-cs, module tools, ...) read
and change. Nothing here touches this machine: the state lives in the scratch folder of the run
(env BOARD_STATE, set by stubs/board/run.sh; default <project>/target/board/state) as plain JSON
files a user or a test may read and edit:

  net.json       network interfaces {name: {present, up, addr, mask, bcast, ptp, hwaddr, mtu, encap, ...}}
  routes.json    main routing table [{dest, gw, mask, iface, flags, metric}]
  msvc.json      minit services {name: {state: up|down|once, pid, since}}
  iptables.json  {table: {chain: {policy, rules: [...]}}}
  modules.json   loaded kernel modules [name, ...]
  pccard.json    PCMCIA sockets [{card: [product infos] or null, inserted: bool}]
  clock.json     hardware clock (RTC) {offset: seconds RTC minus system clock, written: time}
  commands.log   every call of a board program (time, program, arguments, exit code)

Derived files, rewritten after each change: proc-net/{route,dev,wireless} (the unit's
/proc/net, bound by run.sh) and <scratch>/sys/class/net/<if>/{address,operstate,...} (/sys/class).
"""
import fcntl
import json
import os
import sys
import time

_HERE = os.path.dirname(os.path.realpath(__file__))
STATE = os.environ.get("BOARD_STATE") or os.path.normpath(
    os.path.join(_HERE, "..", "..", "..", "target", "board", "state"))
BOARD = os.path.dirname(STATE)
BIN = os.path.normpath(os.path.join(_HERE, "..", "bin"))

DEFAULTS = {
    "net.json": {
        "lo": {"present": True, "up": True, "encap": "Local Loopback", "addr": "127.0.0.1",
               "mask": "255.0.0.0", "mtu": 16436, "flags": ["LOOPBACK"]},
        "eth0": {"present": True, "up": False, "encap": "Ethernet", "hwaddr": "00:50:C2:5A:10:01",
                 "mtu": 1500, "flags": ["BROADCAST", "MULTICAST"], "interrupt": 52},
    },
    "routes.json": [],
    "msvc.json": {},
    "iptables.json": {},
    "modules.json": ["pxa2xx_cs", "pcmcia", "pcmcia_core"],
    "pccard.json": [{"card": None, "inserted": False}],
    "clock.json": {"offset": 0},
}


def path(name):
    return os.path.join(STATE, name)


class Locked(object):
    """Exclusive lock over the whole state while a program reads and changes it
    (env BOARD_LOCKED=1: the calling board program holds it and waits for this one)."""

    def __enter__(self):
        os.makedirs(STATE, exist_ok=True)
        self.fd = None
        if os.environ.get("BOARD_LOCKED") == "1":
            return self
        self.fd = os.open(path(".lock"), os.O_CREAT | os.O_RDWR, 0o644)
        fcntl.flock(self.fd, fcntl.LOCK_EX)
        return self

    def __exit__(self, *exc):
        if self.fd is None:
            return False
        fcntl.flock(self.fd, fcntl.LOCK_UN)
        os.close(self.fd)
        return False


def load(name):
    try:
        with open(path(name)) as f:
            return json.load(f)
    except (IOError, ValueError):
        return json.loads(json.dumps(DEFAULTS.get(name)))


def save(name, value):
    tmp = path(name + ".tmp")
    with open(tmp, "w") as f:
        json.dump(value, f, indent=1, sort_keys=True)
        f.write("\n")
    os.rename(tmp, path(name))
    if name in ("net.json", "routes.json"):
        derive()


def set_interface(name, conf):
    """Brings the point-to-point interface `name` up with `conf` (and a host route to its peer `ptp`),
    or takes it and its routes away (conf None): the tunnels of pppd, ipsec and openvpn."""
    with Locked():
        net = load("net.json")
        routes = [r for r in load("routes.json") if r["iface"] != name]
        if conf:
            net[name] = conf
            routes.append({"dest": conf["ptp"], "gw": "0.0.0.0", "mask": "255.255.255.255", "iface": name,
                           "flags": 5})
        else:
            net.pop(name, None)
        save("net.json", net)
        save("routes.json", routes)


def init():
    """Creates the default state where none is (a kept scratch keeps its state)."""
    with Locked():
        for name, value in DEFAULTS.items():
            if not os.path.exists(path(name)):
                save(name, json.loads(json.dumps(value)))
        derive()


# ---------------------------------------------------------------- addresses

def ip2int(ip):
    a = [int(x) for x in ip.split(".")]
    if len(a) != 4 or any(x < 0 or x > 255 for x in a):
        raise ValueError(ip)
    return (a[0] << 24) | (a[1] << 16) | (a[2] << 8) | a[3]


def int2ip(n):
    return "%d.%d.%d.%d" % ((n >> 24) & 255, (n >> 16) & 255, (n >> 8) & 255, n & 255)


def is_ip(s):
    try:
        ip2int(s)
        return True
    except (ValueError, AttributeError):
        return False


def hexaddr(ip):
    """Address as /proc/net/route writes it (host byte order of a little endian CPU)."""
    n = ip2int(ip)
    return "%08X" % (((n & 255) << 24) | (((n >> 8) & 255) << 16) | (((n >> 16) & 255) << 8) | (n >> 24))


def classful_mask(ip):
    first = ip2int(ip) >> 24
    if first < 128:
        return "255.0.0.0"
    if first < 192:
        return "255.255.0.0"
    return "255.255.255.0"


def network(ip, mask):
    return int2ip(ip2int(ip) & ip2int(mask))


# ---------------------------------------------------------------- derived kernel files

def derive():
    net = load("net.json")
    routes = load("routes.json")
    d = path("proc-net")
    os.makedirs(d, exist_ok=True)
    lines = ["Iface\tDestination\tGateway \tFlags\tRefCnt\tUse\tMetric\tMask\t\tMTU\tWindow\tIRTT"]
    for r in routes:
        lines.append("%s\t%s\t%s\t%04X\t0\t0\t%d\t%s\t0\t0\t0" % (
            r["iface"], hexaddr(r["dest"]), hexaddr(r["gw"]), r.get("flags", 1),
            r.get("metric", 0), hexaddr(r["mask"])))
    _write(os.path.join(d, "route"), "\n".join(lines) + "\n")
    dev = ["Inter-|   Receive                                                |  Transmit",
           " face |bytes    packets errs drop fifo frame compressed multicast|"
           "bytes    packets errs drop fifo colls carrier compressed"]
    wireless = ["Inter-| sta-|   Quality        |   Discarded packets               | Missed | WE",
                " face | tus | link level noise |  nwid  crypt   frag  retry   misc | beacon | 22"]
    for name in sorted(net):
        i = net[name]
        if not i.get("present"):
            continue
        rx, tx = i.get("rx", [0, 0]), i.get("tx", [0, 0])
        dev.append("%6s: %7d %7d %4d %4d %4d %5d %10d %9d %8d %7d %4d %4d %4d %5d %7d %10d" % (
            name, rx[1], rx[0], 0, 0, 0, 0, 0, 0, tx[1], tx[0], 0, 0, 0, 0, 0, 0))
        if i.get("wireless"):
            w = i["wireless"]
            wireless.append("%6s: %04d  %3d.  %4d.  %4d.  %6d %6d %6d %6d %6d %8d" % (
                name, 0, w.get("link", 0), w.get("level", 0), w.get("noise", 0), 0, 0, 0, 0, 0, 0))
    _write(os.path.join(d, "dev"), "\n".join(dev) + "\n")
    _write(os.path.join(d, "wireless"), "\n".join(wireless) + "\n")
    # /sys/class/net of the board
    sysnet = os.path.join(BOARD, "sys", "class", "net")
    if os.path.isdir(os.path.dirname(sysnet)):
        os.makedirs(sysnet, exist_ok=True)
        for name in os.listdir(sysnet):
            if not name.startswith(".") and (name not in net or not net[name].get("present")):
                _rmtree(os.path.join(sysnet, name))
        for name, i in net.items():
            if not i.get("present"):
                continue
            nd = os.path.join(sysnet, name)
            os.makedirs(nd, exist_ok=True)
            _write(os.path.join(nd, "address"), (i.get("hwaddr") or "00:00:00:00:00:00").lower() + "\n")
            _write(os.path.join(nd, "operstate"), ("up" if i.get("up") else "down") + "\n")
            _write(os.path.join(nd, "mtu"), "%d\n" % i.get("mtu", 1500))
            _write(os.path.join(nd, "flags"), "0x%x\n" % (0x1003 if i.get("up") else 0x1002))


def _write(p, text):
    try:
        with open(p) as f:
            if f.read() == text:
                return
    except IOError:
        pass
    with open(p, "w") as f:
        f.write(text)


def _rmtree(p):
    for root, dirs, files in os.walk(p, topdown=False):
        for f in files:
            os.remove(os.path.join(root, f))
        for d in dirs:
            os.rmdir(os.path.join(root, d))
    os.rmdir(p)


# ---------------------------------------------------------------- calls

def log_call(argv, rc, note=None):
    try:
        os.makedirs(STATE, exist_ok=True)
        with open(path("commands.log"), "a") as f:
            f.write("%s %s -> %d%s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"),
                                         " ".join(_quote(a) for a in argv), rc,
                                         (" (" + note + ")") if note else ""))
    except IOError:
        pass


def _quote(a):
    return a if a and all(c.isalnum() or c in "-_./:=,@+%" for c in a) else "'" + a.replace("'", "'\\''") + "'"


def run(main):
    """Runs a board program's main(argv) -> exit code, logging the call."""
    argv = [os.path.basename(sys.argv[0])] + sys.argv[1:]
    try:
        rc = main(sys.argv[1:]) or 0
    except SystemExit as e:
        rc = e.code if isinstance(e.code, int) else 1
    except Exception as e:  # a stand-in bug must show, not pass silently
        sys.stderr.write("%s: stand-in failed: %r\n" % (argv[0], e))
        rc = 1
    sys.stdout.flush()
    log_call(argv, rc)
    sys.exit(rc)
