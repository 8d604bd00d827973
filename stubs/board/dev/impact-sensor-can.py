#!/usr/bin/env python3
"""Stand-in for the impact (crash) sensor on the CAN bus (crashsensor=true, crashsensor.type=can, with the CAN
plugin, can=true): a node on the bus folder of the stand-in library "can" (stubs/native/can.c):
  rx   FIFO, frames to the unit, one "<id>#<data>" hex line each (cansend format)
  tx   file, frames from the unit, appended by the library one line each
It follows tx (from its end) and answers on rx, as de.seldelia.infoman.io.impact.impl.CANImpactSensorImpl
speaks (B = crashsensor.can.baseId, default 0x180; values big-endian, thresholds signed 16 bit):
  B+1  00               firmware           -> B     01 "LSM A0x"
  B+17 00               measure rate       -> B+16  00 <rate>
  B+15 00               thresholds         -> B+14  <+X> <-X> <+Y> <-Y> (2 bytes each)
  B+13 <+X><-X><+Y><-Y> set thresholds     -> B+12  00 00
  B+7  05 00|01         crash data collecting on|off
  B+22, B+23, B+25      motion threshold, motion time counter, acclivity factor (2 bytes, recorded)
  B+27 00               crash data request -> B+28  <n> <x hi> <x lo> <y hi> <y lo>, n = 0..249
  B+29 00               crash data confirmed
  sent by itself: heartbeat B+24 <flags> <motion counter hi> <lo> every --heartbeat s (flags: 01 crash data
  waiting, 08 motion), and B+26 01 on an impact.
A user drives it through the control file (--control, default <bus>/../impact-can.cmd), read and deleted:
  crash [x1,x2,... y1,y2,...]   an impact (the curve is repeated to the 250 records the unit collects)
  motion on|off [counter]       motion state reported with the heartbeat
  silent / talk                 stop / resume the heartbeat and all answers
Every frame in or out goes to the log (--log).
"""
import argparse
import os
import sys
import time
sys.path.insert(0, os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "lib"))
import canbus  # noqa: E402

RECORDS = 250
DEFAULT_CRASH = ([12, 140, 398, 512, 270, 41], [8, 96, 150, 118, 33, 5])


def s16(b, i):
    v = b[i] << 8 | b[i + 1]
    return v - 0x10000 if v & 0x8000 else v


def b16(v):
    return bytes([(v >> 8) & 0xFF, v & 0xFF])


class Sensor(canbus.Node):
    def __init__(self, bus, base, log):
        canbus.Node.__init__(self, bus, log)
        self.base = base
        self.thresholds = [300, 300, 300, 300]  # +X -X +Y -Y
        self.rate = 1
        self.collecting = False
        self.crash = None
        self.motion = False
        self.motion_counter = 0
        self.silent = False

    def send(self, offset, data, quiet=False):
        if self.silent:
            if not quiet:
                self.say("(silent) %03X#%s" % (self.base + offset, data.hex().upper()))
            return
        line = self.put(self.base + offset, data)
        if not quiet:
            self.say("out " + line)

    def heartbeat(self):
        """Heartbeat; logged when it differs from the last one."""
        flags = (0x01 if self.crash else 0) | (0x08 if self.motion else 0)
        data = bytes([flags]) + b16(self.motion_counter)
        self.send(24, data, quiet=(data, self.silent) == getattr(self, "last_beat", None))
        self.last_beat = (data, self.silent)

    def frame(self, ident, data):
        off = ident - self.base
        if off not in (1, 7, 13, 15, 17, 22, 23, 25, 27, 29):
            return
        self.say("in  %03X#%s" % (ident, data.hex().upper()))
        if self.silent:
            return
        if off == 1:
            self.send(0, b"\x01LSM A0x")
        elif off == 17:
            self.send(16, bytes([0, self.rate & 0xFF]))
        elif off == 15:
            self.send(14, b"".join(b16(v) for v in self.thresholds))
        elif off == 13 and len(data) >= 8:
            self.thresholds = [s16(data, i) for i in (0, 2, 4, 6)]
            self.send(12, b"\x00\x00")
        elif off == 7 and len(data) >= 2 and data[0] == 5:
            self.collecting = data[1] == 0
        elif off == 27 and self.crash:
            xs, ys = self.crash
            for n in range(RECORDS):
                self.send(28, bytes([n]) + b16(xs[n % len(xs)]) + b16(ys[n % len(ys)]))
        elif off == 29:
            self.crash = None

    def control(self, line):
        words = line.split()
        if not words:
            return
        self.say("# " + line)
        if words[0] == "crash":
            if len(words) >= 3:
                self.crash = ([int(v) for v in words[1].split(",")], [int(v) for v in words[2].split(",")])
            else:
                self.crash = DEFAULT_CRASH
            self.send(26, b"\x01")
        elif words[0] == "motion":
            self.motion = len(words) > 1 and words[1] == "on"
            if len(words) > 2:
                self.motion_counter = int(words[2])
            self.heartbeat()
        elif words[0] == "silent":
            self.silent = True
        elif words[0] == "talk":
            self.silent = False


def main():
    ap = argparse.ArgumentParser(description="impact sensor stand-in on the CAN bus folder")
    ap.add_argument("bus", help="the bus folder (rx FIFO, tx file)")
    ap.add_argument("--base", default="0x180", help="base message id (crashsensor.can.baseId)")
    ap.add_argument("--control", help="control file (default <bus>/../impact-can.cmd)")
    ap.add_argument("--log", default="-")
    ap.add_argument("--heartbeat", type=float, default=1.0, help="seconds between heartbeats")
    a = ap.parse_args()
    control = a.control or os.path.join(a.bus, "..", "impact-can.cmd")
    sensor = Sensor(a.bus, int(a.base, 16), canbus.open_log(a.log))
    beat = [time.time()]

    def idle():
        for line in canbus.take_lines(control):
            sensor.control(line)
        if time.time() >= beat[0]:
            beat[0] = time.time() + a.heartbeat
            sensor.heartbeat()
    canbus.follow(a.bus, sensor.frame, idle)


if __name__ == "__main__":
    main()
