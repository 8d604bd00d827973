#!/usr/bin/env python3
"""Stand-in for the board's GPS receiver, on the other end of the serial line the unit opens as
`gps.device` (run.sh: socat makes the pty, e.g. /dev/ttyS1, and connects it to this program's
stdin/stdout). It speaks NMEA-0183: it sends sentences, one a line (CR LF), and logs what the unit
writes to it (u-blox $PUBX / SiRF $PSRF commands, binary SiRF messages as hex).

What it sends:
  - until the unit has configured the receiver (its first commands, then 3 s without one) or a user
    asks with "play", the first cycle of the track every second (a receiver standing at the start;
    --no-wait: play at once);
  - the track file (--track, default gps-track.nmea beside this program) is played once: each line
    is sent as it is, a line without "*hh" gets its NMEA checksum added (a line with a wrong "*hh" is
    sent wrong on purpose), a blank line or "sleep <s>" waits (default: 1 s after each RMC line),
    '#' lines are comments;
  - afterwards the latest GGA, GSA and RMC with a good checksum (of the track or from the input file)
    are sent again every second with the current time in them, as a receiver standing still;
  - the input file (--input, default gps.in beside the log) is read as it grows: every line a user
    appends is sent at once (checksum added as above); "play <file>" plays another track file.
      echo '$GPRMC,120000.00,A,4807.038,N,01131.000,E,10.0,90.0,101226,,,A' >> target/board/dev/gps.in
The log (--log) holds one line per sentence sent and per command received.
"""
import argparse
import os
import select
import sys
import time


def checksum(body):
    cs = 0
    for ch in body.encode("ascii", "replace"):
        cs ^= ch
    return "%02X" % cs


def complete(line):
    """adds the checksum to a sentence that has none"""
    line = line.strip()
    if line.startswith("$") and "*" not in line:
        line = line + "*" + checksum(line[1:])
    return line


def with_time(line):
    """the sentence with the current UTC time (and date for RMC) and a fresh checksum"""
    body = line[1:].split("*")[0]
    f = body.split(",")
    now = time.gmtime()
    hhmmss = time.strftime("%H%M%S", now) + ".00"
    name = f[0][-3:]
    if name in ("RMC", "GGA") and len(f) > 1:
        f[1] = hhmmss
    if name == "RMC" and len(f) > 9:
        f[9] = time.strftime("%d%m%y", now)
    body = ",".join(f)
    return "$" + body + "*" + checksum(body)


class Feeder:
    def __init__(self, out, log):
        self.out = out
        self.log = log
        self.latest = {}     # the latest sentence with a good checksum of each record
        self.last_cycle = []

    def note(self, text):
        if self.log:
            self.log.write(time.strftime("%H:%M:%S ") + text + "\n")
            self.log.flush()

    def send(self, line):
        line = complete(line)
        if not line:
            return
        self.out.write((line + "\r\n").encode("ascii", "replace"))
        self.out.flush()
        self.note("> " + line)
        body, _, cs = line[1:].partition("*")
        if cs[:2].upper() == checksum(body) and line[3:6] in ("GGA", "GSA", "RMC"):
            # the standing receiver repeats the latest good GGA, GSA and RMC
            self.latest[line[3:6]] = line
            if line[3:6] == "RMC":
                self.last_cycle = [self.latest[n] for n in ("GGA", "GSA", "RMC") if n in self.latest]

    def play(self, path, reader):
        self.note("play " + path)
        try:
            lines = open(path).read().splitlines()
        except OSError as ex:
            self.note("cannot play %s: %s" % (path, ex))
            return
        for raw in lines:
            line = raw.strip()
            if line.startswith("#"):
                continue
            if line == "":
                reader(1.0)
            elif line.startswith("sleep"):
                reader(float(line.split()[1]))
            else:
                self.send(line)
                if line[3:6] == "RMC":
                    reader(1.0)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--track", default=os.path.join(here, "gps-track.nmea"))
    ap.add_argument("--input", default=None)
    ap.add_argument("--log", default=None)
    ap.add_argument("--no-wait", action="store_true")
    args = ap.parse_args()
    log = open(args.log, "a") if args.log else None
    inp_path = args.input or (os.path.join(os.path.dirname(args.log), "gps.in") if args.log else None)
    if inp_path and not os.path.exists(inp_path):
        open(inp_path, "w").close()
    inp_pos = os.path.getsize(inp_path) if inp_path else 0
    out = sys.stdout.buffer
    feeder = Feeder(out, log)
    stdin = sys.stdin.buffer.raw
    pending = []
    last_command = [0.0]

    def reader(seconds):
        """waits, logging what the unit writes and sending what a user appends to the input file"""
        nonlocal inp_pos
        end = time.time() + seconds
        while True:
            left = end - time.time()
            r, _, _ = select.select([stdin], [], [], max(0.0, min(left, 0.2)))
            if r:
                data = os.read(stdin.fileno(), 4096)
                if not data:
                    sys.exit(0)
                last_command[0] = time.time()
                text = data.decode("ascii", "replace").strip()
                if text.startswith("$") or text.startswith(" $"):
                    for c in text.split():
                        feeder.note("< " + c)
                else:
                    feeder.note("< binary " + data.hex())
            if inp_path:
                try:
                    size = os.path.getsize(inp_path)
                except OSError:
                    size = inp_pos
                if size < inp_pos:
                    inp_pos = 0
                if size > inp_pos:
                    with open(inp_path) as f:
                        f.seek(inp_pos)
                        chunk = f.read()
                    if chunk.endswith("\n"):
                        inp_pos += len(chunk.encode())
                        for line in chunk.splitlines():
                            line = line.strip()
                            if line.startswith("play "):
                                pending.append(line[5:].strip())
                            elif line and not line.startswith("#"):
                                feeder.send(line)
            if time.time() >= end:
                return

    if not args.no_wait:
        first = []
        for raw in open(args.track).read().splitlines():
            if raw.strip().startswith("$"):
                first.append(raw.strip())
                if raw.strip()[3:6] == "RMC":
                    break
        feeder.note("waiting for the unit's configuration commands")
        while not pending and (last_command[0] == 0.0 or time.time() - last_command[0] < 3.0):
            for line in first:
                feeder.send(with_time(complete(line)))
            reader(1.0)
    if not pending:
        feeder.play(args.track, reader)
    while True:
        while pending:
            feeder.play(pending.pop(0), reader)
        for line in feeder.last_cycle:
            feeder.send(with_time(line))
        reader(1.0)


if __name__ == "__main__":
    main()
