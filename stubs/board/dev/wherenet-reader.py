#!/usr/bin/env python3
"""Stand-in for the WhereNet ISO 24730 serial tag, on the other end of the serial line the unit opens as
`io.24730.device` (run.sh: socat makes the pty and connects it to this program's stdin/stdout; started when
the unit's settings say io.24730=true).

Dialogue, as de.seldelia.infoman.impl.io.serialtag.WherenetTagIOAdapter speaks it: a command is ASCII ended
by CR; every answer starts with CR LF and ends with CR LF '>':
  Config?                      -> CR LF <the tag's settings, one "name value" a line> CR LF >
  ID?                          -> CR LF <tag id> CR LF >
  BInt n (0..15), Sub n (1..8), Power n (0..3), DBlk n, DInt n, SCfg n (0..2), Default
                               -> CR LF ACK CR LF >   (a value out of range: CR LF NACK2 CR LF >)
  DataL <hex, at most 22 digits>, DataM <at most 4>, DataS <1>
                               -> CR LF ACK CR LF >   (too long: NACK3); the data is blinked over the air
  anything else                -> CR LF NACK1 CR LF >
A DataL packet is what PositionSerialTagEventHandler makes of the unit's position (Wherenet24730Type1..4;
byte 3's high nibble names the type): each is logged decoded as a "blink" line.

A user makes the tag report (write lines to the control file --control, read and emptied every 0.2 s):
  report <text>   the tag sends CR LF <text> CR LF > unasked (e.g. a switch event)
  busy            the next command is answered CR LF BSY...ACK CR LF >
  silent / talk   the tag stops / resumes answering
The log (--log) gets one line per command, answer and blink.
"""
import argparse
import os
import select
import sys
import time

EOL = b"\r\n>"
RANGES = {"BInt": (0, 15), "Sub": (1, 8), "Power": (0, 3), "DBlk": (0, 1), "DInt": (0, 1), "SCfg": (0, 2)}
DATA_MAX = {"DataL": 22, "DataM": 4, "DataS": 1}


def decode(p):
    """The position packet of Wherenet24730Type1..4 (11 bytes) as text."""
    if len(p) != 11:
        return "packet of %d bytes" % len(p)
    t = p[3] >> 4
    q = 1 if p[3] & 0x0F == 0x0F else 0
    head = "type%d opcode=0x%02X quality=%d" % (t + 1, p[0], q)
    if t == 0:      # raw arc milliseconds (latitude 24 bits in 7..10, longitude 24 bits in 4..7)
        return head + " user=%02X%02X lon_ms=%d lat_ms=%d" % (p[1], p[2], int.from_bytes(p[4:8], "big") >> 4,
                                                              int.from_bytes(p[8:11], "big"))
    if t == 1:      # whole degrees in 1/2, millionths in 4..6 / 7..9
        return head + " lat=%d.%06d lon=%d.%06d" % (p[2], int.from_bytes(p[7:10], "big"), p[1],
                                                    int.from_bytes(p[4:7], "big"))
    if t == 2:      # tag number from the MAC, millionths of the degree only
        return head + " tag=%02X%02X lat_frac=0.%06d lon_frac=0.%06d" % (
            p[1], p[2], int.from_bytes(p[7:10], "big"), int.from_bytes(p[4:7], "big"))
    if t == 3:      # host id, 20-bit fractions, height (h + 256) * 2
        lat20 = int.from_bytes(p[6:9], "big") & 0xFFFFF
        lon20 = int.from_bytes(p[4:7], "big") >> 4
        return head + " host=%02X%02X lat_frac=0.%06d lon_frac=0.%06d height=%.1f" % (
            p[1], p[2], lat20 * 999999 // 0xFFFFF, lon20 * 999999 // 0xFFFFF,
            int.from_bytes(p[9:11], "big") / 2.0 - 256)
    return head


class Tag:
    def __init__(self, log, tag_id):
        self.log = log
        self.tag_id = tag_id
        self.settings = {"BInt": "5", "Sub": "3", "Power": "0", "DBlk": "0", "DInt": "0", "SCfg": "0"}
        self.busy = False
        self.silent = False

    def note(self, line):
        with open(self.log, "a") as f:
            f.write("%s %s\n" % (time.strftime("%H:%M:%S"), line))

    def answer(self, cmd):
        word, _, arg = cmd.strip().partition(" ")
        arg = arg.strip()
        if word == "Config?":
            return "\r\n" + "\r\n".join("%s %s" % kv for kv in [("ID", self.tag_id)] + sorted(self.settings.items()))
        if word == "ID?":
            return "\r\n" + self.tag_id
        if word == "Default":
            self.settings.update({"BInt": "5", "Sub": "3", "Power": "0"})
            return "\r\nACK"
        if word in RANGES:
            lo, hi = RANGES[word]
            if not arg.isdigit() or not lo <= int(arg) <= hi:
                return "\r\nNACK2"
            self.settings[word] = str(int(arg))
            return "\r\nACK"
        if word in DATA_MAX:
            if len(arg) > DATA_MAX[word]:
                return "\r\nNACK3"
            if word == "DataL":
                try:
                    self.note("blink " + decode(bytes.fromhex(arg)))
                except ValueError:
                    return "\r\nNACK2"
            else:
                self.note("blink %s %s" % (word, arg))
            return "\r\nACK"
        return "\r\nNACK1"


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--log", default="wherenet.log")
    ap.add_argument("--control", default="wherenet.cmd")
    ap.add_argument("--id", default="00A1B2C3")
    a = ap.parse_args()
    tag = Tag(a.log, a.id)
    out = sys.stdout.buffer
    fd = sys.stdin.fileno()
    buf = b""
    tag.note("tag %s up" % a.id)
    while True:
        r, _, _ = select.select([fd], [], [], 0.2)
        if r:
            data = os.read(fd, 1024)
            if not data:
                break
            buf += data
            while b"\r" in buf:
                line, buf = buf.split(b"\r", 1)
                cmd = line.decode("ascii", "replace").strip("\n")
                if not cmd:
                    continue
                if tag.silent:
                    tag.note("<- %r (silent)" % cmd)
                    continue
                ans = "\r\nBSY...ACK" if tag.busy else tag.answer(cmd)
                tag.busy = False
                tag.note("<- %r -> %r" % (cmd, ans + "\r\n>"))
                out.write(ans.encode("ascii") + EOL)
                out.flush()
        if os.path.exists(a.control) and os.path.getsize(a.control) > 0:
            with open(a.control, "r+") as f:
                lines = f.read().splitlines()
                f.truncate(0)
            for l in lines:
                word, _, rest = l.strip().partition(" ")
                if word == "report":
                    tag.note("report %r" % rest)
                    out.write(b"\r\n" + rest.encode("ascii", "replace") + EOL)
                    out.flush()
                elif word in ("busy", "silent", "talk"):
                    tag.busy = tag.busy or word == "busy"
                    tag.silent = word == "silent" if word != "busy" else tag.silent
                    tag.note(word)


if __name__ == "__main__":
    main()
