#!/usr/bin/env python3
"""Stand-in for the Electronic Assembly graphic displays of the LCD demos, on the other end of the serial line
the demo opens (`lcd.eaedip2407.rs232.device` / `lcd.eaic6963.rs232.device`; stubs/board/display-demo.sh makes
the pty with socat and connects it to this program's stdin/stdout).

--type edip: EA eDIP240-7 (de.seldelia.infoman.io.lcd.eaedip2407.EAEDIP2407, DisplayCommand):
  packet  = DC1 11, length of the data, data, checksum (sum of all bytes before it, modulo 256)
  answer  = ACK 06 for a packet with the right checksum, NAK 15 else
  data    = commands: ESC 'D' 'L' clear, ESC 'G' 'D' x1 y1 x2 y2 line, ESC 'G' 'R' x1 y1 x2 y2 rectangle
--type ic6963: EA IC6963 controller board (de.seldelia.infoman.io.lcd.eaic6963.EAIC6963), commands without
  answer: 'Z' x y text 00 string, 'D' mode clear ('L' white, 'I' inverse, 'S' black), others logged in hex.

Each command the display carries out is a line in the log (--log, default stderr).
"""
import argparse
import os
import sys
import time


def note(log, line):
    log.write("%s %s\n" % (time.strftime("%H:%M:%S"), line))
    log.flush()


def edip_commands(data):
    out, i = [], 0
    while i < len(data):
        if data[i] == 0x1B and data[i + 1:i + 3] == b"DL":
            out.append("clear")
            i += 3
        elif data[i] == 0x1B and data[i + 1:i + 2] == b"G" and len(data) >= i + 7:
            what = {ord("D"): "line", ord("R"): "rectangle"}.get(data[i + 2], "graphic %c" % data[i + 2])
            x1, y1, x2, y2 = data[i + 3:i + 7]
            out.append("%s (%d,%d)-(%d,%d)" % (what, x1, y1, x2, y2))
            i += 7
        else:
            out.append("data %s" % data[i:].hex())
            break
    return out


def run_edip(log, fd_in, fd_out):
    buf, count = b"", 0
    while True:
        chunk = os.read(fd_in, 4096)
        if not chunk:
            return
        buf += chunk
        while len(buf) >= 2:
            if buf[0] != 0x11:
                note(log, "byte %02x outside a packet dropped" % buf[0])
                buf = buf[1:]
                continue
            end = 2 + buf[1]
            if len(buf) <= end:
                break
            packet, buf = buf[:end + 1], buf[end + 1:]
            if sum(packet[:-1]) % 256 != packet[-1]:
                note(log, "packet %s: checksum wrong, NAK" % packet.hex())
                os.write(fd_out, b"\x15")
                continue
            os.write(fd_out, b"\x06")
            count += 1
            for c in edip_commands(packet[2:-1]):
                note(log, "#%d %s" % (count, c))


def run_ic6963(log, fd_in, fd_out):
    buf = b""
    while True:
        chunk = os.read(fd_in, 4096)
        if not chunk:
            return
        buf += chunk
        while buf:
            c = buf[0]
            if c == ord("Z"):
                end = buf.find(b"\x00", 3)
                if end < 0:
                    break
                note(log, "string at (%d,%d): %s" % (buf[1], buf[2], buf[3:end].decode("latin-1")))
                buf = buf[end + 1:]
            elif c == ord("D"):
                if len(buf) < 2:
                    break
                note(log, "clear %s" % {ord("L"): "white", ord("I"): "inverse", ord("S"): "black"}.get(buf[1], buf[1]))
                buf = buf[2:]
            else:
                note(log, "command %s" % buf.hex())
                buf = b""


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--type", choices=("edip", "ic6963"), required=True)
    ap.add_argument("--log", help="log file (default: stderr)")
    args = ap.parse_args()
    log = open(args.log, "a") if args.log else sys.stderr
    note(log, "EA %s display stand-in up" % args.type)
    (run_edip if args.type == "edip" else run_ic6963)(log, sys.stdin.fileno(), sys.stdout.fileno())
    note(log, "line closed")


if __name__ == "__main__":
    main()
