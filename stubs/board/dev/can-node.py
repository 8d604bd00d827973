#!/usr/bin/env python3
"""Stand-in for the other nodes on the board's CAN bus: the CAN module whose LED the console
command `test` switches, and the bootloader of a CAN module that CanFirmwareUpdate programs.

The bus is the folder of the stand-in library "can" (stubs/native/can.c), the unit's can.device:
  rx   FIFO, frames to the unit, one "<id>#<data>" hex line each (cansend format)
  tx   file, frames from the unit, appended by the library one line each
This program follows tx (from its end, as `tail -f`) and answers on rx:
  28F#<1,g,..>      LED set (TestCommand: base 0x280 + 15)  -> 28E#01<g>   (its response, base + 14)
  B+5#01            module to bootloader                    -> B+4#01      (B: the module's base id; only
                    while the unit has an image to program, /tmp/firmware.hex (--image), so that
                    other nodes' frames are not taken for it)
  B#FF              select node, open communication         -> B#FF01      (data[1] != 0: selected)
  B+1#80FFFF        erase memory                            -> B+1#80
  B+1#000000hhll    begin data transfer, hhll = size - 1    -> B+1#00
  B+2#<data>        image data, 8 bytes a frame             -> B+2#02, the last one B+2#00
  B+4#0300          start application                       (no answer; the image is written)
The image received is written to <bus>/firmware-0x<B>.bin, and every frame in or out to the log.
"""
import argparse
import os
import sys
sys.path.insert(0, os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "lib"))
import canbus  # noqa: E402


class Node(canbus.Node):
    def __init__(self, bus, log, image):
        canbus.Node.__init__(self, bus, log)
        self.image = image
        self.boot = {}  # base id -> {"size": n, "image": bytearray}

    def send(self, ident, data):
        self.say("answer " + self.put(ident, data))

    def frame(self, ident, data):
        self.say("frame %03X#%s" % (ident, data.hex().upper()))
        if ident == 0x28F and len(data) >= 2 and data[0] == 1:
            self.send(0x28E, bytes([1, data[1]]))
            return
        for base, st in list(self.boot.items()):
            if ident == base and data[:1] == b"\xff":
                self.send(base, b"\xff\x01")
            elif ident == base + 1 and data[:1] == b"\x80":
                st["image"] = bytearray()
                self.send(base + 1, b"\x80")
            elif ident == base + 1 and len(data) == 5 and data[0] == 0:
                st["size"] = (data[3] << 8 | data[4]) + 1
                st["image"] = bytearray()
                self.send(base + 1, b"\x00")
            elif ident == base + 2 and st.get("size"):
                st["image"] += data
                self.send(base + 2, b"\x00" if len(st["image"]) >= st["size"] else b"\x02")
            elif ident == base + 4 and data[:1] == b"\x03":
                path = os.path.join(self.bus, "firmware-0x%03X.bin" % base)
                with open(path, "wb") as f:
                    f.write(bytes(st["image"]))
                self.say("application started, %d bytes written to %s" % (len(st["image"]), path))
                del self.boot[base]
            else:
                continue
            return
        if len(data) == 1 and data[0] == 1 and ident >= 5 and os.path.exists(self.image):
            self.boot[ident - 5] = {"size": 0, "image": bytearray()}
            self.send(ident - 1, b"\x01")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("bus", help="the bus folder (rx FIFO, tx file)")
    ap.add_argument("--log", default="-")
    ap.add_argument("--image", default="/tmp/firmware.hex", help="the unit's image of a CAN firmware update")
    args = ap.parse_args()
    node = Node(args.bus, canbus.open_log(args.log), args.image)
    canbus.follow(args.bus, node.frame)


if __name__ == "__main__":
    main()
