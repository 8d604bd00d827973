#!/usr/bin/env python3
"""Stand-in for the Mifare card reader on the CAN bus (mifare=true, mifare.type=can, with the CAN plugin,
can=true): a node on the bus folder of the stand-in library "can" (stubs/native/can.c):
  rx   FIFO, frames to the unit, one "<id>#<data>" hex line each (cansend format)
  tx   file, frames from the unit, appended by the library one line each
It follows tx (from its end) and answers on rx, as de.seldelia.infoman.io.mifare.impl.CANMifareImpl speaks
(B = mifare.can.baseId):
  B+15 01 <g> <gf> <r> <rf>  set LEDs (state, final state; FF = leave as is) -> B+14 <g> <r>
  B+15 00                    read LEDs                                      -> B+14 <g> <r>
  B+1  00                    firmware                                       -> B    01 "MIF 1.0"
  B+26 00                    card number confirmed (logged)
  B+5, B+19                  reboot, factory code (logged)
  sent by itself: heartbeat B+24 <g << 4 | r> every --heartbeat s (the LEDs' states), and
  B+27 <8 bytes>             a card in the field
A user presents a card by writing its number into the card file (--card, default <bus>/../mifare-can.card):
each line is one card put into the field once (in order, 1 s apart); the file is removed when read.
A line of 16 hex digits is the card's 8 bytes (the unit shows them as 16 hex digits, mifare.convert.ascii
false); any other line is taken as characters, right-aligned and padded with "0" to 8 (mifare.convert.ascii
true wants digits). Every frame in or out goes to the log (--log).
"""
import argparse
import os
import re
import sys
import time
sys.path.insert(0, os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "lib"))
import canbus  # noqa: E402


def card_bytes(text):
    if re.fullmatch(r"[0-9A-Fa-f]{16}", text):
        return bytes.fromhex(text)
    return text.encode()[-8:].rjust(8, b"0")


class Reader(canbus.Node):
    def __init__(self, bus, base, log):
        canbus.Node.__init__(self, bus, log)
        self.base = base
        self.green = self.red = self.green_shown = self.red_shown = 0

    def send(self, offset, data, quiet=False):
        line = self.put(self.base + offset, data)
        if not quiet:
            self.say("out " + line)

    def heartbeat(self):
        self.send(0x18, bytes([(self.green_shown & 0x0F) << 4 | (self.red_shown & 0x0F)]), quiet=True)

    def frame(self, ident, data):
        off = ident - self.base
        if off not in (0x01, 0x05, 0x0F, 0x13, 0x1A):
            return
        self.say("in  %03X#%s" % (ident, data.hex().upper()))
        if off == 0x0F and len(data) >= 5 and data[0] == 1:
            # answered with the states set; a blinking LED (state 2, 3) ends in its final state unless that
            # is 2 (keep blinking): the heartbeat shows that one
            if data[1] != 0xFF:
                self.green, self.green_shown = data[1], data[1] if data[1] < 2 or data[2] == 2 else data[2]
            if data[3] != 0xFF:
                self.red, self.red_shown = data[3], data[3] if data[3] < 2 or data[4] == 2 else data[4]
            self.send(0x0E, bytes([self.green, self.red]))
        elif off == 0x0F:
            self.send(0x0E, bytes([self.green, self.red]))
        elif off == 0x01:
            self.send(0x00, b"\x01MIF 1.0")

    def card(self, text):
        self.say("# card " + text)
        self.send(0x1B, card_bytes(text))


def main():
    ap = argparse.ArgumentParser(description="Mifare card reader stand-in on the CAN bus folder")
    ap.add_argument("bus", help="the bus folder (rx FIFO, tx file)")
    ap.add_argument("--base", default="0x080", help="base message id (mifare.can.baseId)")
    ap.add_argument("--card", help="card file (default <bus>/../mifare-can.card)")
    ap.add_argument("--log", default="-")
    ap.add_argument("--heartbeat", type=float, default=1.0, help="seconds between heartbeats")
    a = ap.parse_args()
    card_path = a.card or os.path.join(a.bus, "..", "mifare-can.card")
    reader = Reader(a.bus, int(a.base, 16), canbus.open_log(a.log))
    timers = {"beat": time.time(), "card": time.time()}
    cards = []

    def idle():
        cards.extend(line.strip() for line in canbus.take_lines(card_path) if line.strip())
        if cards and time.time() >= timers["card"]:
            timers["card"] = time.time() + 1
            reader.card(cards.pop(0))
        if a.heartbeat > 0 and time.time() >= timers["beat"]:
            timers["beat"] = time.time() + a.heartbeat
            reader.heartbeat()
    canbus.follow(a.bus, reader.frame, idle)


if __name__ == "__main__":
    main()
