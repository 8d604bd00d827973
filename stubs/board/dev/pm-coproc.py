#!/usr/bin/env python3
"""Stand-in for the board's power-management coprocessor (8051, "PM-IC"), on the other end of the
serial line the unit opens as `phytecIO.power.device` (run.sh: socat makes the pty /dev/ttyS2 and
connects it to this program's stdin/stdout).

Protocol, as de.seldelia.infoman.io.phytec.pm.SerialPowerManagementIOAdapter speaks it:
  command  = MAGIC "D\\xaa28Umn\\r", code (1 byte), 3 argument bytes, 4 checksum bytes, CR LF
             checksum: c0 = 0xA6 ^ code, c[i] = rotr1(c[i-1]) ^ arg[i-1]
  response = 3-digit code, text, CR LF (the unit reads up to the CR):
    'p' "ing"  -> "600 PM"                     (PM mode; 601 would be IAP mode)
    'V' 2      -> "410 <version> <build date>"
    'I'        -> "501 invalid command"        (no IAP loader)
    'j'        -> no answer                    (jump from IAP into the program)
    'G'        -> "300 P0P1P2P3"                (port registers, 2 hex digits each)
    '0' m v    -> "000 OK"                     (output port P2 := P2 & ~m | v & m)
    'W'        -> "000 OK"                     (watchdog off)
    other      -> "501 invalid command"; bad checksum -> "502 checksum error"
  status   = "100 TTTT A0 A1 C0.. C1.. P0P1P2P3" sent every `status_interval` s once the unit has
             spoken (TTTT: time in 1/100 s, A0: supply voltage, A1: battery voltage, C0/C1:
             counters, all hex).

Plain state a user or a test sets: the JSON file given by --state (default pm.state beside the
log; created with the defaults below, re-read when it changes):
  ignition (wakeup input 0, P0 bit 2), wakeup1 (P0 bit 1), supply_voltage / battery_voltage (V),
  counters [c0, c1], battery_charging / battery_ready / battery_top_of_charge / battery_fault,
  status_interval (s); ignition_input: the digital input the board also wires the ignition to
  (e.g. "in0": this program writes 1/0 to that file of --io-dir, where the native IO stand-in reads
  it; default "" = none); line_noise: N (each time the file is saved) = the next N commands arrive
  garbled, as if the line had noise, and are answered "502 checksum error".
  A user turns the ignition off and on by setting "ignition" to false / true. run.sh's stand-in of
  /sys/power/state (power-state.py) reads the same file for the wake-up inputs.
Power: turning PWR_VCC (P2 bit 1) off cuts the board's supply: with --unit-pid, the process whose
pid that file holds (the unit, written by run.sh) is ended at once (SIGKILL), as the power cut ends it.
Written by this program: <state>.out (JSON): the output port P2 with its module states
(PWR_GSM, PWR_VCC, ...), modem on/off, the last status sent; and the log (--log), one line per
command and answer.
"""
import argparse
import json
import os
import select
import signal
import sys
import time

MAGIC = b"D\xaa28Umn\r"
FRAME = len(MAGIC) + 1 + 3 + 4 + 2

DEFAULTS = {
    "ignition": True,
    "wakeup1": False,
    "supply_voltage": 12.0,
    "battery_voltage": 4.2,
    "counters": [0, 0],
    "battery_charging": False,
    "battery_ready": True,
    "battery_top_of_charge": False,
    "battery_fault": False,
    "status_interval": 1.0,
    "ignition_input": "",
    "line_noise": 0,
}
# output port P2 (bit: name), reset value: VCC, 5V, IO on; modem lines idle high; GSM off
P2_PINS = {0: "PWR_GE863_RESET", 1: "PWR_VCC", 2: "PWR_5V_ON_nOFF", 3: "PWR_IO_ENA",
           4: "PWR_GE863_ON_nOFF", 5: "PWR_GSM", 6: "PWR_AKKU_TEST"}
P2_RESET = 0x1F
VERSION = "410 V2.10 2009-11-23"


def checksum(code, args):
    c = [0xA6 ^ code]
    for a in args:
        prev = c[-1]
        c.append((((prev >> 1) & 0x7F) | ((prev & 1) << 7)) ^ a)
    return bytes(c)


class Coprocessor(object):

    def __init__(self, state_file, log_file, io_dir=None, unit_pid=None):
        self.io_dir = io_dir
        self.unit_pid = unit_pid
        self.noise = 0
        self.mirrored = None
        self.state_file = state_file
        self.out_file = state_file + ".out"
        self.log = open(log_file, "a", buffering=1) if log_file else None
        self.inputs = dict(DEFAULTS)
        self.mtime = None
        self.p2 = P2_RESET
        self.modem_on = False
        self.on_low_since = None
        self.start = time.time()
        self.talking = False
        self.cut = False
        self.load_inputs()
        self.save_outputs()

    def note(self, text):
        if self.log:
            self.log.write("%s %s\n" % (time.strftime("%H:%M:%S"), text))

    def load_inputs(self):
        try:
            m = os.stat(self.state_file).st_mtime
        except OSError:
            with open(self.state_file, "w") as f:
                json.dump(DEFAULTS, f, indent=1, sort_keys=True)
            m = os.stat(self.state_file).st_mtime
        if m != self.mtime:
            self.mtime = m
            try:
                with open(self.state_file) as f:
                    self.inputs = dict(DEFAULTS, **json.load(f))
                self.note("inputs %s" % json.dumps(self.inputs, sort_keys=True))
                self.noise = int(self.inputs["line_noise"])
                self.mirror_ignition()
            except (IOError, ValueError) as e:
                self.note("inputs not read: %s" % e)

    def mirror_ignition(self):
        name = self.inputs["ignition_input"]
        value = "1\n" if self.inputs["ignition"] else "0\n"
        if not name or not self.io_dir or (name, value) == self.mirrored:
            return
        with open(os.path.join(self.io_dir, name), "w") as f:
            f.write(value)
        self.mirrored = (name, value)
        self.note("ignition -> %s = %s" % (name, value.strip()))

    def power_cut(self):
        self.note("power cut: PWR_VCC off")
        if not self.unit_pid or not os.path.exists(self.unit_pid):
            return
        try:
            with open(self.unit_pid) as f:
                pid = int(f.read().strip())
            os.kill(pid, signal.SIGKILL)
            self.note("board off: unit (pid %d) ended" % pid)
        except (IOError, ValueError, OSError) as e:
            self.note("board off: unit not ended: %s" % e)

    def ports(self):
        i = self.inputs
        p0 = 0
        if i["wakeup1"]:
            p0 |= 0x02
        if i["ignition"]:
            p0 |= 0x04
        if not i["battery_charging"]:      # PM_AKKU_CHRG, low active
            p0 |= 0x20
        if not i["battery_ready"]:         # PM_AKKU_READY, low active
            p0 |= 0x40
        p1 = 0x40 if self.modem_on else 0  # PM_GE863_MON
        p3 = 0
        if not i["battery_top_of_charge"]:  # PM_AKKU_TOC, low active
            p3 |= 0x01
        if not i["battery_fault"]:          # PM_AKKU_FAULT, low active
            p3 |= 0x02
        return [p0, p1, self.p2, p3]

    def save_outputs(self, status=None):
        out = {"P2": "%02X" % self.p2, "modem_on": self.modem_on,
               "modules": dict((name, bool(self.p2 & (1 << bit))) for bit, name in P2_PINS.items())}
        if status:
            out["last_status"] = status
        tmp = self.out_file + ".tmp"
        with open(tmp, "w") as f:
            json.dump(out, f, indent=1, sort_keys=True)
        os.rename(tmp, self.out_file)

    def set_p2(self, mask, value):
        old = self.p2
        self.p2 = (self.p2 & ~mask & 0xFF) | (value & mask)
        # modem power key (PWR_GE863_ON_nOFF, bit 4): a low pulse of >= 1 s toggles the modem
        # while the GSM supply (bit 5) is on; without supply the modem is off
        if old & 0x10 and not self.p2 & 0x10:
            self.on_low_since = time.time()
        elif not old & 0x10 and self.p2 & 0x10 and self.on_low_since is not None:
            if time.time() - self.on_low_since >= 1.0 and self.p2 & 0x20:
                self.modem_on = not self.modem_on
            self.on_low_since = None
        if not self.p2 & 0x20:
            self.modem_on = False
        self.save_outputs()
        return bool(old & 0x02 and not self.p2 & 0x02)

    def answer(self, code, args):
        c = chr(code)
        if c == "p" and bytes(args) == b"ing":
            return "600 PM"
        if c == "V":
            return VERSION
        if c == "I":
            return "501 invalid command"
        if c == "j":
            return None
        if c == "G":
            return "300 " + "".join("%02X" % p for p in self.ports())
        if c == "0":
            if self.set_p2(args[0], args[1]):
                self.cut = True
            return "000 OK"
        if c == "W":
            return "000 OK"
        return "501 invalid command"

    def status(self):
        i = self.inputs
        t = int((time.time() - self.start) * 100) & 0xFFFF
        a0 = max(0, min(255, int(round(i["supply_voltage"] / (0.011764705882352941 * 6)))))
        a1 = max(0, min(255, int(round(i["battery_voltage"] / 0.03937007874015748))))
        c0, c1 = [int(x) & 0xFFFF for x in i["counters"]]
        return "100 %04X %02X %02X %04X %04X %s" % (t, a0, a1, c0, c1, "".join("%02X" % p for p in self.ports()))

    def serve(self):
        buf = b""
        next_status = time.time()
        while True:
            timeout = max(0.0, next_status - time.time()) if self.talking else None
            r, _, _ = select.select([0], [], [], timeout)
            if r:
                data = os.read(0, 1024)
                if not data:
                    self.note("line closed")
                    return
                buf += data
                self.load_inputs()
                while True:
                    k = buf.find(MAGIC)
                    if k < 0:
                        buf = buf[-(len(MAGIC) - 1):]
                        break
                    if len(buf) - k < FRAME:
                        buf = buf[k:]
                        break
                    frame, buf = buf[k:k + FRAME], buf[k + FRAME:]
                    code, args, crc = frame[8], list(frame[9:12]), frame[12:16]
                    if self.noise > 0:
                        self.noise -= 1
                        crc = bytes(b ^ 0x55 for b in crc)
                    if crc != checksum(code, args) or frame[16:18] != b"\r\n":
                        reply = "502 checksum error"
                    else:
                        reply = self.answer(code, args)
                    self.note("cmd %r %s -> %r" % (chr(code), " ".join("%02X" % a for a in args), reply))
                    if reply is not None:
                        os.write(1, (reply + "\r\n").encode("latin-1"))
                    if self.cut:
                        self.cut = False
                        self.power_cut()
                    if not self.talking:
                        self.talking = True
                        next_status = time.time() + float(self.inputs["status_interval"])
            if self.talking and time.time() >= next_status:
                self.load_inputs()
                s = self.status()
                os.write(1, (s + "\r\n").encode("latin-1"))
                self.save_outputs(s)
                next_status = time.time() + float(self.inputs["status_interval"])


def main():
    ap = argparse.ArgumentParser(description="power-management coprocessor stand-in")
    ap.add_argument("--state", default="pm.state")
    ap.add_argument("--log", default=None)
    ap.add_argument("--io-dir", default=None, help="digital IO stand-in folder (for ignition_input)")
    ap.add_argument("--unit-pid", default=None, help="file with the pid of the unit the board powers")
    a = ap.parse_args()
    try:
        Coprocessor(a.state, a.log, a.io_dir, a.unit_pid).serve()
    except (KeyboardInterrupt, BrokenPipeError):
        pass


if __name__ == "__main__":
    main()
