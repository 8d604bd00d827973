#!/usr/bin/env python3
"""Stand-in for the Mifare card reader (FEIG ID CPR, on the USB hub's serial line), on the other end of
the serial line the unit opens as `mifare.device` (run.sh: socat makes the pty and connects it to this
program's stdin/stdout; started when the unit's settings say mifare=true with mifare.type usb).

Protocol, as de.seldelia.infoman.io.mifare.impl.StreamingMifareImpl (through MifareUSBAdapter) speaks it:
  frame    = length (whole frame), address, command, data..., CRC16 low, high
             (CRC: preset 0xFFFF, polynomial 0x8408, over all bytes before it)
  answer   = length, address 0x00, command, status (0x00 = OK), data..., CRC16 low, high
    0x66 GetReaderInfo, mode 0x00 -> SW-REV (2), D-REV, HW-TYPE, SW-TYPE, TR-TYPE (2), RX-BUF (2), TX-BUF (2)
    0x71 Set Output (the unit's alive check) -> no data
    0x80 Read Configuration, CFG-ADR -> the 14 bytes of that configuration block
    0x81 Write Configuration, CFG-ADR, 14 bytes -> no data (the block is kept)
    0x63 CPU Reset -> no data
    other commands -> status 0x80 (unknown command); frames with a wrong CRC get no answer
  card     = scan mode: when a card is in the field the reader sends its number unasked: `--length`
             characters, then CR LF. Encoding ascii-hex (default, the unit's mifare.convert.asciiFormatedHex):
             each character of the card number as two hex digits ("1234567" -> "31323334353637"), padded
             with "0"; plain: the characters themselves, padded with "0".

A user presents a card by writing its number into the card file (--card, default card beside the log):
each line is one card put into the field once (in order, 1 s apart); the file is removed when read.
The log (--log) gets one line per frame and answer.
"""
import argparse
import os
import select
import sys
import time

SW_REV = (0x03, 0x05)
D_REV = 0x00
HW_TYPE = 0x00
SW_TYPE = 31          # ID CPR.02, see feigReaderTypes.properties
TR_TYPE = (0x00, 0x01)
RX_BUF = 256
TX_BUF = 256


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0x8408 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def answer(cmd, status, data=b""):
    body = bytes([len(data) + 6, 0x00, cmd, status]) + bytes(data)
    return body + crc16(body)


class Reader:
    def __init__(self, log):
        self.log = log
        self.config = {}    # CFG-ADR (without the EEPROM bit) -> 14 bytes

    def note(self, line):
        if self.log:
            self.log.write("%.3f %s\n" % (time.time(), line))
            self.log.flush()

    def handle(self, frame):
        """@return the answer to one frame, or None"""
        if crc16(frame[:-2]) != frame[-2:]:
            self.note("<- %s (CRC wrong, no answer)" % frame.hex())
            return None
        cmd = frame[2]
        data = frame[3:-2]
        if cmd == 0x66 and data[:1] == b"\x00":
            out = answer(cmd, 0, bytes([SW_REV[0], SW_REV[1], D_REV, HW_TYPE, SW_TYPE, TR_TYPE[0], TR_TYPE[1],
                                        RX_BUF >> 8, RX_BUF & 0xFF, TX_BUF >> 8, TX_BUF & 0xFF]))
        elif cmd == 0x71:
            out = answer(cmd, 0)
        elif cmd == 0x80 and len(data) == 1:
            out = answer(cmd, 0, self.config.get(data[0] & 0x7F, bytes(14)))
        elif cmd == 0x81 and len(data) == 15:
            self.config[data[0] & 0x7F] = bytes(data[1:])
            out = answer(cmd, 0)
        elif cmd == 0x63:
            out = answer(cmd, 0)
        else:
            out = answer(cmd, 0x80)
        self.note("<- %s -> %s" % (frame.hex(), out.hex()))
        return out


def card_frame(number, encoding, length):
    if encoding == "ascii-hex":
        text = number.encode("latin-1").hex().upper()
    else:
        text = number
    return (text + "0" * length)[:length].encode("latin-1") + b"\r\n"


def main():
    p = argparse.ArgumentParser(description="Mifare card reader stand-in (FEIG ID CPR) on stdin/stdout")
    p.add_argument("--log", help="dialogue log")
    p.add_argument("--card", help="card file: a line = a card presented (default: card beside the log)")
    p.add_argument("--encoding", choices=("ascii-hex", "plain"), default="ascii-hex")
    p.add_argument("--length", type=int, default=16, help="characters of a card number frame before CR LF")
    a = p.parse_args()
    base = os.path.dirname(a.log) if a.log else "."
    card_file = a.card or os.path.join(base, "mifare.card")
    log = open(a.log, "a") if a.log else None
    reader = Reader(log)
    reader.note("reader up, card file %s" % card_file)
    fin, fout = sys.stdin.fileno(), sys.stdout.fileno()
    buf = b""
    cards = []
    next_card = 0.0
    while True:
        r, _, _ = select.select([fin], [], [], 0.1)
        if r:
            chunk = os.read(fin, 1024)
            if not chunk:
                break
            buf += chunk
            while buf:
                n = buf[0]
                if n < 5:           # no frame starts here: drop the byte
                    buf = buf[1:]
                    continue
                if len(buf) < n:
                    break
                out = reader.handle(buf[:n])
                buf = buf[n:]
                if out:
                    os.write(fout, out)
            continue
        # cards presented by the user
        if not cards and os.path.exists(card_file) and os.path.getsize(card_file) > 0:  # empty: not yet written
            taken = card_file + ".taken"
            try:
                os.replace(card_file, taken)
                with open(taken, encoding="latin-1") as f:
                    cards = [line.strip() for line in f if line.strip()]
                os.unlink(taken)
            except OSError:
                cards = []
        if cards and time.time() >= next_card:
            number = cards.pop(0)
            frame = card_frame(number, a.encoding, a.length)
            os.write(fout, frame)
            reader.note("card %s -> %r" % (number, frame))
            next_card = time.time() + 1.0


if __name__ == "__main__":
    main()
