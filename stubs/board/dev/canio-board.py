#!/usr/bin/env python3
"""Stand-in for the IO board on the CAN bus (io.can=true, with the CAN plugin, can=true): a node on the bus
folder of the stand-in library "can" (stubs/native/can.c):
  rx   FIFO, frames to the unit, one "<id>#<data>" hex line each (cansend format)
  tx   file, frames from the unit, appended by the library one line each
It follows tx (from its end) and answers on rx, as de.seldelia.infoman.impl.io.canio.InfomanCANIOImpl speaks
(B = io.can.baseId, default 0x200; values big-endian, 2 bytes):
  B+1  00               firmware                       -> B  01 "IO 1.0"
  B+15 <bits>           set digital outputs out1..out4 -> B  0F <bits>  (bit 0 = out1; the unit waits for B)
  sent by itself:
  B+11 01 <bits>        digital inputs in1..in8 changed (bit 0 = in1)
  B+11 02|03 <ai>       analog input ai1|ai2 changed
  B+11 04|05 <c>        counter c1|c2 changed
  B+24 00 <bits> 00 <ai1> <ai2>   heartbeat with the inputs, every --heartbeat s
  B+25 <c1> <c2>                  heartbeat with the counters, every --heartbeat s
A user drives it through the control file (--control, default <bus>/../canio.cmd), read and deleted:
  in<n> 0|1   ai1|ai2 <value>   c1|c2 <value>   (a change is notified at once on B+11)
  silent / talk   stop / resume the heartbeats and all answers
The outputs as the unit last set them are in --outputs (default <bus>/../canio.out: out1=0 .. out4=0).
Every frame in or out goes to the log (--log).
"""
import argparse
import os
import sys
import time
sys.path.insert(0, os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "lib"))
import canbus  # noqa: E402


def b16(v):
    return bytes([(v >> 8) & 0xFF, v & 0xFF])


class Board(canbus.Node):
    def __init__(self, bus, base, log, outputs):
        canbus.Node.__init__(self, bus, log)
        self.base, self.outputs = base, outputs
        self.inputs = 0
        self.values = {"ai1": 0, "ai2": 0, "c1": 0, "c2": 0}
        self.silent = False
        self.write_outputs(0)

    def send(self, offset, data, quiet=False):
        if self.silent:
            if not quiet:
                self.say("(silent) %03X#%s" % (self.base + offset, data.hex().upper()))
            return
        line = self.put(self.base + offset, data)
        if not quiet:
            self.say("out " + line)

    def write_outputs(self, bits):
        with open(self.outputs, "w") as f:
            f.write("".join("out%d=%d\n" % (i + 1, bits >> i & 1) for i in range(4)))

    def heartbeat(self):
        v = self.values
        self.send(24, bytes([0, self.inputs, 0]) + b16(v["ai1"]) + b16(v["ai2"]), quiet=True)
        self.send(25, b16(v["c1"]) + b16(v["c2"]), quiet=True)

    def frame(self, ident, data):
        off = ident - self.base
        if off not in (1, 15):
            return
        self.say("in  %03X#%s" % (ident, data.hex().upper()))
        if self.silent:
            return
        if off == 1:
            self.send(0, b"\x01IO 1.0")
        elif off == 15 and data:
            self.write_outputs(data[0])
            self.send(0, bytes([0x0F, data[0]]))

    def control(self, line):
        words = line.split()
        if not words:
            return
        self.say("# " + line)
        name = words[0]
        if name.startswith("in") and name[2:].isdigit() and len(words) > 1 and 1 <= int(name[2:]) <= 8:
            bit = 1 << (int(name[2:]) - 1)
            self.inputs = self.inputs | bit if words[1] not in ("0", "off", "false") else self.inputs & ~bit
            self.send(11, bytes([1, self.inputs]))
        elif name in self.values and len(words) > 1:
            self.values[name] = int(words[1], 0) & 0xFFFF
            self.send(11, bytes([{"ai1": 2, "ai2": 3, "c1": 4, "c2": 5}[name]]) + b16(self.values[name]))
        elif name == "silent":
            self.silent = True
        elif name == "talk":
            self.silent = False


def main():
    ap = argparse.ArgumentParser(description="CAN IO board stand-in on the CAN bus folder")
    ap.add_argument("bus", help="the bus folder (rx FIFO, tx file)")
    ap.add_argument("--base", default="0x200", help="base message id (io.can.baseId)")
    ap.add_argument("--control", help="control file (default <bus>/../canio.cmd)")
    ap.add_argument("--outputs", help="outputs file (default <bus>/../canio.out)")
    ap.add_argument("--log", default="-")
    ap.add_argument("--heartbeat", type=float, default=1.0, help="seconds between heartbeats")
    a = ap.parse_args()
    control = a.control or os.path.join(a.bus, "..", "canio.cmd")
    board = Board(a.bus, int(a.base, 16), canbus.open_log(a.log), a.outputs or os.path.join(a.bus, "..", "canio.out"))
    beat = [time.time()]

    def idle():
        for line in canbus.take_lines(control):
            board.control(line)
        if a.heartbeat > 0 and time.time() >= beat[0]:
            beat[0] = time.time() + a.heartbeat
            board.heartbeat()
    canbus.follow(a.bus, board.frame, idle)


if __name__ == "__main__":
    main()
