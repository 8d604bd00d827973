"""Shared part of the stand-in nodes on the board's CAN bus (stubs/board/dev: can-node.py, canio-board.py,
impact-sensor-can.py, mifare-reader-can.py). The bus is the folder of the stand-in library "can"
(stubs/native/can.c), the unit's can.device:
  rx   FIFO, frames to the unit, one "<id>#<data>" hex line each (cansend format)
  tx   file, frames from the unit, appended by the library one line each
A node follows tx (from its end, as `tail -f`) and answers on rx.
"""
import os
import sys
import time


def parse(line):
    """(id, data bytes) of a "<id>#<data>" line (a remote frame "<id>#R" has no data), None if it is none."""
    line = line.strip()
    if "#" not in line:
        return None
    ident, data = line.split("#", 1)
    try:
        return int(ident, 16), bytes.fromhex(data.replace(".", "")) if not data.upper().startswith("R") else b""
    except ValueError:
        return None


def open_log(name):
    """The log: standard output for "-", else the file, appended to."""
    return sys.stdout if name == "-" else open(name, "a")


def take_lines(path):
    """The lines of a file a user wrote (a control or card file), which is removed when read; [] if there is none.
    A file still empty (made, not yet written) is left for the next look."""
    if not os.path.exists(path) or os.path.getsize(path) == 0:
        return []
    try:
        with open(path) as f:
            lines = f.read().splitlines()
        os.unlink(path)
    except OSError:
        return []
    return lines


class Node:
    """A node on the bus: puts frames on rx and logs."""

    def __init__(self, bus, log):
        self.bus, self.log = bus, log
        self.rx = os.open(os.path.join(bus, "rx"), os.O_RDWR | os.O_NONBLOCK)

    def say(self, text):
        self.log.write("%s %s\n" % (time.strftime("%H:%M:%S"), text))
        self.log.flush()

    def put(self, ident, data):
        """Puts a frame on the bus for the unit; returns its line (without line feed)."""
        line = "%03X#%s" % (ident, data.hex().upper())
        os.write(self.rx, (line + "\n").encode())
        return line


def follow(bus, on_frame, idle=None):
    """Follows tx from its end and hands each frame to on_frame(ident, data); while no frame comes, calls idle()
    (control files, heartbeats) every 10 ms. Does not return."""
    tx_path = os.path.join(bus, "tx")
    if not os.path.exists(tx_path):
        open(tx_path, "a").close()
    with open(tx_path, "r") as tx:
        tx.seek(0, os.SEEK_END)
        pending = ""
        while True:
            chunk = tx.readline()
            if chunk:
                pending += chunk
                if pending.endswith("\n"):
                    frame = parse(pending)
                    pending = ""
                    if frame is not None:
                        on_frame(*frame)
                continue
            if os.path.getsize(tx_path) < tx.tell():
                tx.seek(0)
            if idle is not None:
                idle()
            time.sleep(0.01)
