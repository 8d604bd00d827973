#!/usr/bin/env python3
"""Stand-in for the board's GSM/GPRS modem (Telit GE864, AT command set), on the other end of the
serial line the unit names `network.gsm.portName` (run.sh: socat makes the pty and connects it to this
program's stdin/stdout; started only when the run's settings configure GPRS).

AT commands (echo on, each ends with CR; answers "\\r\\n<text>\\r\\n"):
  AT, ATE0/ATE1, ATZ, AT&F, ATH, AT+CMEE=n, AT+CREG=n, AT#SELINT=n, AT+CMUX=0 (bin/gsmMuxd)     -> OK
  AT+CSQ -> +CSQ: <csq>,0           AT+CREG? -> +CREG: 0,<creg>        AT+CPIN? -> +CPIN: READY|SIM PIN|SIM PUK
  AT+CPIN=<pin> -> OK (or ERROR with pin_answer "error", "+CPIN: SIM PUK" ERROR with "puk")
  AT+CIMI -> imsi   AT+CCID/AT#CCID -> +CCID:/#CCID: iccid   AT+CGSN -> imei   AT+CGMM -> model
  AT+CGMR -> firmware   AT+GMI -> Telit   AT#SELINT? -> #SELINT: 2   AT#BND? -> #BND: <band>   AT#BND=n
  AT+CGDCONT=..., AT+CGATT=0|1, AT+CGATT? -> +CGATT: n, AT$GPSxx -> $GPSxx: value
  ATD*99... -> CONNECT, then data mode: everything is taken as data (the stand-in pppd does not
  speak PPP), "+++" switches back to command mode (OK)
  AT#SHDN -> OK, then the modem is off (answers nothing) until it is switched on again
  anything else -> ERROR
Power: with --pm-out (the power-management stand-in's pm.state.out) the modem follows its "modem_on"
(a switch on there after AT#SHDN turns it on again); without, it is on.

Plain state a user or a test sets: the JSON file given by --state (created with the defaults below,
re-read when it changes): csq, creg (0..5, 3 = denied), pin_answer ("ok", "error", "puk"), cpin ("READY",
"SIM PIN"), imsi, iccid, imei, model, firmware, band, answer_error (list of commands answered ERROR,
e.g. ["AT+CREG?"]), silent (true: answers nothing). The dialogue goes to --log.
"""
import argparse
import json
import os
import select
import sys
import time

DEFAULTS = {
    "csq": 20, "creg": 1, "pin_answer": "ok", "cpin": "READY",
    "imsi": "262011234567890", "iccid": "89490200001234567890", "imei": "356021012345678",
    "model": "GE864-GPS", "firmware": "07.02.504", "band": 0,
    "answer_error": [], "silent": False,
}


class Modem(object):
    def __init__(self, state_file, log_file, pm_out):
        self.state_file, self.log_file, self.pm_out = state_file, log_file, pm_out
        self.state, self.mtime = dict(DEFAULTS), None
        self.echo, self.data_mode, self.attached = True, False, 0
        self.shdn, self.pm_on = False, None
        self.plus, self.last_data = 0, 0.0
        if state_file and not os.path.exists(state_file):
            with open(state_file, "w") as f:
                json.dump(DEFAULTS, f, indent=1, sort_keys=True)
                f.write("\n")

    def log(self, msg):
        if self.log_file:
            with open(self.log_file, "a") as f:
                f.write("%s %s\n" % (time.strftime("%H:%M:%S"), msg))

    def load(self):
        if not self.state_file:
            return
        try:
            m = os.stat(self.state_file).st_mtime
            if m != self.mtime:
                with open(self.state_file) as f:
                    self.state = dict(DEFAULTS, **json.load(f))
                self.mtime = m
        except (IOError, OSError, ValueError):
            pass

    def powered(self):
        if not self.pm_out:
            return not self.shdn
        try:
            with open(self.pm_out) as f:
                on = bool(json.load(f).get("modem_on"))
        except (IOError, OSError, ValueError):
            on = False
        if on and self.pm_on is False:
            self.shdn = False  # switched on again by the power key
        if not on:
            self.shdn = False
            self.data_mode = False
        self.pm_on = on
        return on and not self.shdn

    def write(self, text):
        os.write(1, text.encode("latin-1"))

    def answer(self, cmd):
        s = self.state
        u = cmd.upper()
        if cmd in s.get("answer_error", []) or u in s.get("answer_error", []):
            return ["ERROR"]
        if u in ("AT", "ATZ", "AT&F", "ATH", "ATH0") or u.startswith(("AT+CMEE=", "AT+CREG=", "AT#SELINT=", "AT+CMUX=")):
            return ["OK"]
        if u in ("ATE0", "ATE1"):
            self.echo = u == "ATE1"
            return ["OK"]
        if u == "AT+CSQ":
            return ["+CSQ: %d,0" % s["csq"], "OK"]
        if u == "AT+CREG?":
            return ["+CREG: 0,%d" % s["creg"], "OK"]
        if u == "AT+CPIN?":
            return ["+CPIN: %s" % s["cpin"], "OK"]
        if u.startswith("AT+CPIN="):
            if s["pin_answer"] == "error":
                return ["ERROR"]
            if s["pin_answer"] == "puk":
                return ["+CPIN: SIM PUK", "ERROR"]
            return ["OK"]
        if u == "AT+CIMI":
            return [s["imsi"], "OK"]
        if u in ("AT+CCID", "AT#CCID"):
            return ["%s: %s" % (cmd[2:], s["iccid"]), "OK"]
        if u == "AT+CGSN":
            return [s["imei"], "OK"]
        if u == "AT+CGMM":
            return [s["model"], "OK"]
        if u == "AT+CGMR":
            return [s["firmware"], "OK"]
        if u == "AT+GMI":
            return ["Telit", "OK"]
        if u == "AT#SELINT?":
            return ["#SELINT: 2", "OK"]
        if u == "AT#BND?":
            return ["#BND: %d" % s["band"], "OK"]
        if u.startswith("AT#BND="):
            return ["OK"]
        if u.startswith("AT+CGDCONT="):
            return ["OK"]
        if u == "AT+CGATT?":
            return ["+CGATT: %d" % self.attached, "OK"]
        if u.startswith("AT+CGATT="):
            self.attached = 1 if u.endswith("1") else 0
            return ["OK"]
        if u.startswith("AT$GPS"):
            name = u[2:].rstrip("?")
            values = {"$GPSAV": "3000", "$GPSAI": "12", "$GPSSW": "GSU7_1_1_1", "$GPSAT": "1"}
            return ["%s: %s" % (name, values.get(name, "0")), "OK"]
        if u.startswith("ATD"):
            if s["creg"] not in (1, 5):
                return ["NO CARRIER"]
            self.data_mode, self.attached = True, 1
            return ["CONNECT"]
        if u == "AT#SHDN":
            self.shdn = True
            return ["OK"]
        return ["ERROR"]

    def run(self):
        buf = ""
        while True:
            r, _, _ = select.select([0], [], [], 0.5)
            self.load()
            if self.data_mode and self.plus == 3 and time.time() - self.last_data > 0.5:
                # escape sequence with its guard time: back to command mode
                self.data_mode, self.plus = False, 0
                self.log("+++ -> command mode")
                self.write("\r\nOK\r\n")
            if not r:
                continue
            data = os.read(0, 4096)
            if not data:
                return
            text = data.decode("latin-1")
            if not self.powered() or self.state.get("silent"):
                self.log("off: ignored %r" % text)
                buf = ""
                continue
            if self.data_mode:
                for c in text:
                    self.plus = self.plus + 1 if c == "+" and self.plus < 3 else (0 if c != "+" else 3)
                self.last_data = time.time()
                continue
            if self.echo:
                self.write(text)
            buf += text
            while "\r" in buf:
                line, buf = buf.split("\r", 1)
                line = line.strip()
                if not line or not line.upper().startswith("AT"):
                    continue
                out = self.answer(line)
                self.log("%s -> %s" % (line, " | ".join(out)))
                self.write("".join("\r\n%s\r\n" % o for o in out))
                if self.data_mode or self.shdn:
                    buf = ""
                    break


def main():
    p = argparse.ArgumentParser(description="GSM modem stand-in (AT commands)")
    p.add_argument("--state")
    p.add_argument("--log")
    p.add_argument("--pm-out")
    a = p.parse_args()
    Modem(a.state, a.log, a.pm_out).run()


if __name__ == "__main__":
    main()
