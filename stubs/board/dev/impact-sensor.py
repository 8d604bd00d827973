#!/usr/bin/env python3
"""Stand-in for the impact (crash) sensor on its USB serial line, on the other end of the port the
unit opens as `crashsensor.device` (run.sh: socat makes the pty and connects it to this program's
stdin/stdout; started only with crashsensor=true and a crashsensor.type other than can).

Protocol, as de.seldelia.infoman.io.impact.impl.StreamingImpactSensorImpl speaks it (ASCII):
  command  = "<CMD>" CR, no echo; answer = one line (CR LF), GETALL 12 lines, OFFSET 2 lines:
    <GET-FW>              -> <FW:STREAMING_440500>
    <GET-MR>              -> <MR:nnn>            <SET-MR:nnn>  -> <R:MR_OK>
    <GET+X> <GET-X> <GET+Y> <GET-Y> -> <+X:nnn> ...  <SET+X:nnn> ... -> <R:+X_OK> ...
    <OFFSET>              -> <OFFSET-X:nnn> / <OFFSET-Y:nnn>
    <GET-CRASH|MSR|AUTO|LED> -> <R:CRASH_ON> / <R:CRASH_OFF> ...
    <CRASH_ON|CRASH_OFF|AUTO_ON|AUTO_OFF|LED_ON|LED_OFF> -> <R:CRASH_ON> ...
    <GETALL>              -> FW, MR, -X, +X, -Y, +Y, OFFSET-X, OFFSET-Y, CRASH, MSR, AUTO, LED
    <SEND>                -> crash data of the last impact: <X_c:v> ... <Y_c:v> ... <END>
                             (v decimal, c = the remainder of v / 256 with the sign of v,
                             as the unit's Java v % 256), or <R:CANCEL> when there is none
    <DATA_OK>             -> <R:DATA_OK>
    other                 -> no answer
  sent by itself: <E:ALIVE> every --alive seconds, <E:CRASH> on an impact (crash detection on),
  <E:RESET> after a reset.

A user drives it through the control file (--control, default <dir>/impact.cmd): write lines to it,
the program reads and deletes it:
  crash [x1,x2,... y1,y2,...]   an impact (default curve below)
  silent                        stop answering and stop the alive signal (a dead sensor)
  talk                          answer again
  reset                         a restart of the sensor: settings back to defaults, <E:RESET>
  cancel                        send <R:CANCEL>
  raw LINE                      send LINE as it is
The dialogue goes to the log (--log, default <dir>/impact.log), one line per line read or written.
"""
import argparse
import math
import os
import select
import sys
import time

FW = "STREAMING_440500"
DEFAULT_CRASH = ([12, 140, 398, 512, 270, 41], [8, 96, 150, 118, 33, 5])


def defaults():
    return {"MR": 100, "-X": 300, "+X": 300, "-Y": 300, "+Y": 300, "OFFSET-X": 114, "OFFSET-Y": 138,
            "CRASH": False, "MSR": True, "AUTO": False, "LED": True}


class Sensor:
    def __init__(self, log):
        self.log = log
        self.state = defaults()
        self.silent = False
        self.crash = None

    def out(self, line):
        self.log.write("%s > %s%s\n" % (time.strftime("%H:%M:%S"), line, " (silent: not sent)" if self.silent else ""))
        self.log.flush()
        if self.silent:
            return
        sys.stdout.buffer.write(line.encode("ascii") + b"\r\n")
        sys.stdout.buffer.flush()

    def onoff(self, key):
        return "<R:%s_%s>" % (key, "ON" if self.state[key] else "OFF")

    def answer(self, cmd):
        """Lines answering one command (without the <>), None for no answer."""
        s = self.state
        if cmd == "GET-FW":
            return ["<FW:%s>" % FW]
        if cmd == "GET-MR":
            return ["<MR:%03d>" % s["MR"]]
        if cmd in ("GET+X", "GET-X", "GET+Y", "GET-Y"):
            return ["<%s:%03d>" % (cmd[3:], s[cmd[3:]])]
        if cmd.startswith("SET") and ":" in cmd:
            key, value = cmd[3:].split(":", 1)
            key = "MR" if key == "-MR" else key
            if key in ("MR", "+X", "-X", "+Y", "-Y") and value.isdigit():
                s[key] = int(value)
                return ["<R:%s_OK>" % key]
            return None
        if cmd == "OFFSET":
            return ["<OFFSET-X:%03d>" % s["OFFSET-X"], "<OFFSET-Y:%03d>" % s["OFFSET-Y"]]
        if cmd.startswith("GET-") and cmd[4:] in ("CRASH", "MSR", "AUTO", "LED"):
            return [self.onoff(cmd[4:])]
        for key in ("CRASH", "AUTO", "LED", "MSR"):
            if cmd in (key + "_ON", key + "_OFF"):
                s[key] = cmd.endswith("_ON")
                return [self.onoff(key)]
        if cmd == "GETALL":
            return (["<FW:%s>" % FW, "<MR:%03d>" % s["MR"]]
                    + ["<%s:%03d>" % (k, s[k]) for k in ("-X", "+X", "-Y", "+Y", "OFFSET-X", "OFFSET-Y")]
                    + [self.onoff(k) for k in ("CRASH", "MSR", "AUTO", "LED")])
        if cmd == "SEND":
            if self.crash is None:
                return ["<R:CANCEL>"]
            xs, ys = self.crash
            return (["<X_%d:%d>" % (math.fmod(v, 256), v) for v in xs]
                    + ["<Y_%d:%d>" % (math.fmod(v, 256), v) for v in ys]
                    + ["<END>"])
        if cmd == "DATA_OK":
            self.crash = None
            return ["<R:DATA_OK>"]
        return None

    def command(self, raw):
        self.log.write("%s < %s\n" % (time.strftime("%H:%M:%S"), raw))
        self.log.flush()
        if self.silent:
            return
        cmd = raw.strip()
        lines = self.answer(cmd[1:-1]) if cmd.startswith("<") and cmd.endswith(">") else None
        for line in lines or []:
            self.out(line)

    def control(self, line):
        words = line.split()
        if not words:
            return
        self.log.write("%s # %s\n" % (time.strftime("%H:%M:%S"), line))
        self.log.flush()
        if words[0] == "crash":
            if len(words) >= 3:
                self.crash = ([int(v) for v in words[1].split(",")], [int(v) for v in words[2].split(",")])
            else:
                self.crash = DEFAULT_CRASH
            if self.state["CRASH"]:
                self.out("<E:CRASH>")
            else:
                self.log.write("crash detection is off: no <E:CRASH>\n")
        elif words[0] == "silent":
            self.silent = True
        elif words[0] == "talk":
            self.silent = False
        elif words[0] == "reset":
            self.state = defaults()
            self.crash = None
            self.out("<E:RESET>")
        elif words[0] == "cancel":
            self.out("<R:CANCEL>")
        elif words[0] == "raw":
            self.out(line.split(None, 1)[1] if len(words) > 1 else "")


def main():
    ap = argparse.ArgumentParser(description="impact sensor stand-in (stdin/stdout = serial line)")
    ap.add_argument("--dir", default=".", help="folder of the control file and the log")
    ap.add_argument("--control", help="control file (default <dir>/impact.cmd)")
    ap.add_argument("--log", help="dialogue log (default <dir>/impact.log)")
    ap.add_argument("--alive", type=float, default=20.0, help="seconds between <E:ALIVE> (0: none)")
    a = ap.parse_args()
    control = a.control or os.path.join(a.dir, "impact.cmd")
    log = open(a.log or os.path.join(a.dir, "impact.log"), "a")
    sensor = Sensor(log)
    fd = sys.stdin.fileno()
    buf = b""
    next_alive = time.time() + a.alive
    while True:
        r, _, _ = select.select([fd], [], [], 0.1)
        if r:
            data = os.read(fd, 512)
            if not data:
                break
            buf += data
            while True:
                ends = [i for i in (buf.find(b"\r"), buf.find(b"\n")) if i >= 0]
                if not ends:
                    break
                i = min(ends)
                raw, buf = buf[:i].decode("ascii", "replace"), buf[i + 1:]
                if raw.strip():
                    sensor.command(raw)
        if os.path.exists(control) and os.path.getsize(control) > 0:  # empty: not yet written
            try:
                with open(control) as f:
                    lines = f.read().splitlines()
                os.unlink(control)
            except OSError:
                lines = []
            for line in lines:
                sensor.control(line)
        if a.alive > 0 and time.time() >= next_alive:
            next_alive = time.time() + a.alive
            if not sensor.silent:
                sensor.out("<E:ALIVE>")


if __name__ == "__main__":
    main()
