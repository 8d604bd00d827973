#!/usr/bin/env python3
"""Stand-in for the board kernel's /sys/power/state: the board's sleep (standby, suspend to RAM).

On the board, writing "standby" or "mem" to /sys/power/state (PhytecPMModeControlImpl.setSleepMode)
puts the board to sleep: the write returns only when a wake-up source enabled in /sys/power/wakeup
wakes it, and /sys/power/wakeup then marks that source as the trigger ("X"). Here nothing of this
machine sleeps: run.sh starts this program, which makes the scratch folder's sys/power/state (bound
over the unit's /sys/power/state) a FIFO that it keeps full, so that the unit's write blocks like
the kernel's. It lets the write through when a wake-up source wakes the stand-in board:

  /sys/power/wakeup line  "NAME type triggered state"; state enabled = input on, rising = off->on,
                          falling = on->off, both = any change since the sleep began
  IGN    the ignition     (--pm-state JSON "ignition", the coprocessor stand-in's input)
  WAKE1  wake-up input 1  (--pm-state JSON "wakeup1")
  RTC    the RTC alarm    (--io-dir file rtc-alarm "alarm=YYYY-MM-DD HH:MM", local time)

Each sleep and wake-up is a line in --log (the board's state/power.log): when the sleep was
requested, what was written ("standby"/"mem"), which source woke it and after how long.

  power-state.py --fifo FILE --wakeup FILE --pm-state FILE --io-dir DIR [--log FILE]
"""
import argparse
import ctypes
import errno
import fcntl
import json
import os
import select
import stat
import time

F_SETPIPE_SZ = 1031
IN_OPEN = 0x20
INPUTS = {"IGN": "ignition", "WAKE1": "wakeup1"}


class Board(object):

    def __init__(self, a):
        self.a = a
        self.logf = open(a.log, "a", buffering=1) if a.log else None
        if os.path.lexists(a.fifo) and not stat.S_ISFIFO(os.lstat(a.fifo).st_mode):
            os.unlink(a.fifo)
        if not os.path.exists(a.fifo):
            os.mkfifo(a.fifo, 0o644)
        # held open for reading and writing: the unit's open never waits, its write waits while full
        self.fd = os.open(a.fifo, os.O_RDWR | os.O_NONBLOCK)
        try:
            fcntl.fcntl(self.fd, F_SETPIPE_SZ, 4096)
        except OSError:
            pass
        self.fill()
        self.ino = self.watch()
        self.sleeping = None      # (since, inputs at that time) while a sleep is requested

    def note(self, text):
        line = "%s %s" % (time.strftime("%Y-%m-%d %H:%M:%S"), text)
        if self.logf:
            self.logf.write(line + "\n")

    def watch(self):
        """inotify on the FIFO: each open by the unit is the start of a sleep request."""
        try:
            libc = ctypes.CDLL(None, use_errno=True)
            ino = libc.inotify_init1(os.O_NONBLOCK)
            if ino < 0 or libc.inotify_add_watch(ino, self.a.fifo.encode(), IN_OPEN) < 0:
                return None
            return ino
        except (OSError, AttributeError):
            return None

    def fill(self):
        for size in (4096, 1):
            while True:
                try:
                    os.write(self.fd, b"\0" * size)
                except OSError as e:
                    if e.errno == errno.EAGAIN:
                        break
                    raise

    def drain(self):
        data = b""
        while True:
            try:
                chunk = os.read(self.fd, 65536)
            except OSError as e:
                if e.errno == errno.EAGAIN:
                    return data
                raise
            if not chunk:
                return data
            data += chunk

    def inputs(self):
        try:
            with open(self.a.pm_state) as f:
                s = json.load(f)
        except (IOError, ValueError):
            s = {}
        values = dict((name, bool(s.get(key, name == "IGN"))) for name, key in INPUTS.items())
        values["RTC"] = self.rtc_due()
        return values

    def rtc_due(self):
        try:
            with open(os.path.join(self.a.io_dir, "rtc-alarm")) as f:
                text = f.read().strip()
            if not text.startswith("alarm=") or text == "alarm=none":
                return False
            return time.time() >= time.mktime(time.strptime(text[6:], "%Y-%m-%d %H:%M"))
        except (IOError, ValueError):
            return False

    def wakeup_config(self):
        try:
            with open(self.a.wakeup) as f:
                return [line.split() for line in f if len(line.split()) >= 4]
        except IOError:
            return []

    def wake_reason(self, before, now):
        for fields in self.wakeup_config():
            name, state = fields[0], fields[3].lstrip("*")
            if name not in now:
                continue
            old, new = before.get(name, False), now[name]
            if (state == "enabled" and new) or (state == "rising" and new and not old) \
                    or (state == "falling" and old and not new) or (state == "both" and old != new):
                return name
        return None

    def mark_triggered(self, reason):
        lines = self.wakeup_config()
        if not lines:
            return
        for fields in lines:
            fields[2] = "X" if fields[0] == reason else "-"
        with open(self.a.wakeup, "w") as f:
            f.write("".join(" ".join(fields) + "\n" for fields in lines))

    def wake(self, reason):
        since = self.sleeping[0] if self.sleeping else time.time()
        self.mark_triggered(reason)
        data = self.drain()
        # the unit's blocked write lands now
        deadline = time.time() + 2.0
        while b"".join(data.split(b"\0")) == b"" and time.time() < deadline:
            select.select([self.fd], [], [], 0.1)
            data += self.drain()
        written = b"".join(data.split(b"\0")).decode("latin-1", "replace").strip()
        self.fill()
        self.sleeping = None
        if written:
            self.note("%s: woke up by %s after %.1f s" % (written, reason, time.time() - since))
        return written

    def opened(self):
        if self.ino is None:
            return False
        r, _, _ = select.select([self.ino], [], [], 0.2)
        if not r:
            return False
        try:
            os.read(self.ino, 4096)
        except OSError:
            return False
        return True

    def serve(self):
        while True:
            if self.opened() and self.sleeping is None:
                inputs = self.inputs()
                self.sleeping = (time.time(), inputs)
                self.note("sleep requested (inputs %s)" % " ".join(
                    "%s=%d" % (k, v) for k, v in sorted(inputs.items())))
            elif self.ino is None:
                time.sleep(0.2)
            now = self.inputs()
            before = self.sleeping[1] if self.sleeping else now
            reason = self.wake_reason(before, now)
            if reason and (self.sleeping or self.ino is None):
                self.wake(reason)


def main():
    ap = argparse.ArgumentParser(description="/sys/power/state stand-in")
    ap.add_argument("--fifo", required=True)
    ap.add_argument("--wakeup", required=True)
    ap.add_argument("--pm-state", required=True)
    ap.add_argument("--io-dir", required=True)
    ap.add_argument("--log", default=None)
    try:
        Board(ap.parse_args()).serve()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
