#!/usr/bin/env python3
"""Stand-in for the M100 display (240x64 graphic LCD with keypad, LEDs and buzzer) of the safety checklist
(SCL), on the other end of the serial line the unit opens as `scl.lcd.device` (run.sh: socat makes the pty
and connects it to this program's stdin/stdout; started when the run's settings say scl=true). The display
demos (stubs/board/m100-demo.sh) start it the same way.

Protocol, as de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol (with BinaryProtocolImpl) writes and
reads it:
  datagram = STX 02, length low, length high (= 6 + payload length), 4 header bytes (host: 01 01 01 14,
             display: 01 01 01 0A), message id, payload type, payload, checksum (XOR of the bytes from the
             first header byte to the end of the payload), ETX 03
  payload types: 0B ACK, 0C NACK (payload: error code), 14 GUI, 1E command, 28 inquiry, 3C configuration
  host -> display, each answered with an ACK of its message id (a NACK with error code 21 for the update or
  delete of a control id the display does not hold):
    GUI 00 11 FE                                       clear the screen
    GUI 00 0B id action 0A x 0B y 10 w 11 h 0C text 00 FE   label (action 0A create, 14 update, 1E delete,
    GUI 00 12 id action ... (as the label)             multi-line label           28 focus)
    GUI 00 0E id 0A 0A x 0B y 0C text 00 FE            text
    CMD type value FE: 01 buzzer, 02 green LED, 03 red LED, 04 backlight, 05 configuration screen, 06 contrast,
                       07 reset, 08 keypad click
    CONFIG 06 font FE                                  font size
    ACK (the host's answer to a key or inquiry)        not answered
  display -> host, unasked:
    GUI 00 key FE      a key press (the host reads the key at byte 10 of the datagram); key codes of
                       de.seldelia.infoman.io.lcd.m100.M100: F1..F6 112..117, LEFT 37, UP 38, RIGHT 39,
                       DOWN 40, RETURN 13, 0..9 96..105
    INQ 00 FE          the display has started (after power-on and after a reset command)

The screen: a grid of 40 columns x 8 rows (6 x 8 pixels a character); a control's text is put at
(x / 6, y / 8), cut at its width (a multi-line label wraps within its width and height). The current screen
is in --screen (rewritten on each change); --log gets each datagram in both directions (with --trace), the
keys, LEDs, backlight and buzzer, and the screen each time it has settled (0.25 s without change) with a change
in more than the controls that show figures only (the clock, the grace time and the page count count on
by themselves).

A user presses keys by writing their names into the key file (--keys), blank- or line-separated: F1..F6,
LEFT, RIGHT, UP, DOWN, RETURN (ENTER), 0..9, a number (the key code), INIT (the display's start message),
`wait N` (N seconds). The file is removed when read. The keys are sent one after the other: the next one
0.5 s after the host began to draw its answer to the last one (its first GUI datagram), or 3 s after it.
"""
import argparse
import os
import select
import sys
import time

STX, ETX = 0x02, 0x03
DELIM = 0xFE
ACK, NACK, GUI, CMD, INQ, CONFIG = 0x0B, 0x0C, 0x14, 0x1E, 0x28, 0x3C
COLS, ROWS, CW, CH = 40, 8, 6, 8
KEYS = {"F1": 112, "F2": 113, "F3": 114, "F4": 115, "F5": 116, "F6": 117, "LEFT": 37, "UP": 38,
        "RIGHT": 39, "DOWN": 40, "RETURN": 13, "ENTER": 13}
KEYS.update({str(i): 96 + i for i in range(10)})
KEY_NAMES = dict((v, k) for k, v in KEYS.items() if k != "ENTER")
CMD_NAMES = {1: "buzzer", 2: "green LED", 3: "red LED", 4: "backlight", 5: "configuration screen",
             6: "contrast", 7: "reset", 8: "keypad click"}
LED = {0: "off", 1: "on", 2: "blink", 4: "blink fast"}


def datagram(msg_id, ptype, payload):
    body = bytes([1, 1, 1, 0x0A, msg_id & 0xFF, ptype]) + bytes(payload)
    cs = 0
    for b in body:
        cs ^= b
    return bytes([STX, len(body) & 0xFF, len(body) >> 8]) + body + bytes([cs, ETX])


class Display:
    def __init__(self, log, screen_file, trace):
        self.log = log
        self.screen_file = screen_file
        self.trace = trace
        self.controls = {}        # id -> [kind, x, y, w, h, text]; drawn in creation order
        self.msg_id = 0
        self.last_logged = None
        self.answered_at = 0.0      # time of the first GUI datagram after the last key
        self.changed_at = 0.0       # time of the last change in more than figures (0: logged)
        self.masked = None

    def note(self, line):
        if self.log:
            self.log.write("%s %s\n" % (time.strftime("%H:%M:%S"), line))
            self.log.flush()

    def next_id(self):
        self.msg_id = (self.msg_id + 1) & 0xFF
        return self.msg_id

    def render(self, mask=False):
        """@return the rows of the screen; mask: without the controls that show figures only (clock, ...)"""
        grid = [[" "] * COLS for _ in range(ROWS)]
        for kind, x, y, w, h, text in self.controls.values():
            if mask and all(c in "0123456789:/.- " for c in text):
                text = ""
            col, row = x // CW, y // CH
            width = max(1, w // CW) if kind != "text" else COLS - col
            lines = [text]
            if kind == "multi":
                lines, rest = [], text.replace("\n", " ")
                for _ in range(max(1, h // CH)):
                    lines.append(rest[:width])
                    rest = rest[width:].lstrip()
            for i, line in enumerate(lines):
                if row + i >= ROWS:
                    break
                if kind != "text":
                    line = line.ljust(width)      # a label fills its width: its old text is gone
                for j, c in enumerate(line[:width]):
                    if col + j < COLS:
                        grid[row + i][col + j] = c if " " <= c <= "~" else "?"
        return ["".join(r).rstrip() for r in grid]

    @staticmethod
    def framed(rows):
        return "+" + "-" * COLS + "+\n" + "".join("|%-40s|\n" % r for r in rows) + "+" + "-" * COLS + "+\n"

    def screen_changed(self):
        masked = self.render(True)
        if masked != self.masked:
            self.masked, self.changed_at = masked, time.time()
        if self.screen_file:
            tmp = self.screen_file + ".tmp"
            with open(tmp, "w") as f:
                f.write(self.framed(self.render()))
            os.replace(tmp, self.screen_file)

    def log_screen(self):
        """logs the screen once it has settled (0.25 s without a change in more than its figures)"""
        if self.changed_at and time.time() - self.changed_at > 0.25:
            self.changed_at = 0
            masked = self.render(True)
            if masked != self.last_logged:
                self.last_logged = masked
                self.note("screen:\n" + self.framed(self.render()).rstrip("\n"))

    def handle(self, frame):
        """@return the answer to one datagram from the host, or None"""
        msg_id, ptype, data = frame[7], frame[8], frame[9:-2]
        if self.trace:
            self.note("<- %s" % frame.hex())
        if ptype in (ACK, NACK):
            return None
        if ptype == GUI:
            if not self.answered_at:
                self.answered_at = time.time()
            answer = self.gui(data)
            if answer is not None:
                return datagram(msg_id, NACK, [answer])
        elif ptype == CMD and len(data) >= 2:
            t, v = data[0], data[1]
            shown = LED.get(v, v) if t in (2, 3) else v
            self.note("%s %s" % (CMD_NAMES.get(t, "command %d" % t), shown))
            if t == 7:
                self.controls.clear()
                self.screen_changed()
                return datagram(msg_id, ACK, []) + datagram(self.next_id(), INQ, [0, DELIM])
        elif ptype == CONFIG and len(data) >= 2:
            self.note("font size %d" % data[1] if data[0] == 6 else "configuration %d %d" % (data[0], data[1]))
        return datagram(msg_id, ACK, [])

    def gui(self, data):
        """@return an error code for a NACK, or None"""
        kind = data[1] if len(data) > 1 else None
        if kind == 0x11:
            self.controls.clear()
            self.screen_changed()
            return None
        if kind not in (0x0B, 0x12, 0x0E):
            self.note("GUI datagram not understood: %s" % data.hex())
            return None
        cid, action = data[2], data[3]
        fields, i = {}, 4
        while i < len(data) - 1 and data[i] != 0x0C:
            fields[data[i]] = data[i + 1]
            i += 2
        text = data[i + 1:].split(b"\x00")[0].decode("latin-1") if i < len(data) else ""
        if kind == 0x0E:
            action = 0x0A
        if action in (0x14, 0x1E, 0x28) and cid not in self.controls:
            return 21
        if action == 0x1E:
            del self.controls[cid]
        elif action in (0x0A, 0x14):
            name = {0x0B: "label", 0x12: "multi", 0x0E: "text"}[kind]
            self.controls[cid] = [name, fields.get(0x0A, 0), fields.get(0x0B, 0), fields.get(0x10, 240),
                                  fields.get(0x11, 8), text]
        self.screen_changed()
        return None

    def key(self, code):
        self.note("key %s (%d)" % (KEY_NAMES.get(code, "?"), code))
        return datagram(self.next_id(), GUI, [0, code, DELIM])


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--log", help="log file (default: stderr)")
    ap.add_argument("--screen", help="file holding the current screen")
    ap.add_argument("--keys", help="key file: key names a user writes (removed when read)")
    ap.add_argument("--trace", action="store_true", help="log each datagram")
    args = ap.parse_args()
    log = open(args.log, "a") if args.log else sys.stderr
    d = Display(log, args.screen, args.trace)
    fd_in, fd_out = sys.stdin.fileno(), sys.stdout.fileno()
    d.note("M100 display stand-in up (keys: %s)" % args.keys)
    buf = b""
    pending = []          # key words not yet sent
    sent_at = 0.0         # time the last key was sent (0: the host has answered it)
    hold_until = 0.0      # `wait N`
    while True:
        r, _, _ = select.select([fd_in], [], [], 0.1)
        if r:
            chunk = os.read(fd_in, 4096)
            if not chunk:
                d.note("line closed")
                return
            buf += chunk
        while True:
            start = buf.find(bytes([STX]))
            if start < 0:
                buf = b""
                break
            buf = buf[start:]
            if len(buf) < 3:
                break
            end = (buf[1] | buf[2] << 8) + 4
            if len(buf) <= end:
                break
            frame, buf = buf[:end + 1], buf[end + 1:]
            if frame[-1] != ETX:
                d.note("datagram without ETX dropped: %s" % frame.hex())
                buf = frame[1:] + buf
                continue
            out = d.handle(frame)
            if out:
                if d.trace:
                    d.note("-> %s" % out.hex())
                os.write(fd_out, out)
        d.log_screen()
        now = time.time()
        if args.keys and os.path.exists(args.keys) and os.path.getsize(args.keys) > 0:  # empty: not yet written
            try:
                with open(args.keys) as f:
                    pending += f.read().split()
                os.remove(args.keys)
            except OSError:
                pass
        answered = sent_at == 0 or (d.answered_at and now - d.answered_at > 0.5) or now - sent_at > 3
        if pending and answered and now >= hold_until:
            word = pending.pop(0)
            sent_at = 0
            if word.lower() == "wait" and pending:
                try:
                    hold_until = now + float(pending.pop(0))
                except ValueError:
                    pass
            elif word.upper() == "INIT":
                d.note("display start (inquiry)")
                os.write(fd_out, datagram(d.next_id(), INQ, [0, DELIM]))
            elif word.upper() in KEYS or word.isdigit():
                code = KEYS.get(word.upper()) if word.upper() in KEYS else int(word)
                os.write(fd_out, d.key(code))
                sent_at, d.answered_at = now, 0.0
            else:
                d.note("unknown key %r" % word)


if __name__ == "__main__":
    main()
