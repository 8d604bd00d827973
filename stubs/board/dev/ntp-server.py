#!/usr/bin/env python3
"""Stand-in for the NTP server the unit syncs its clock with (`infoman.timesync.ntp.server`).

The unit's NTP client (commons-net NTPUDPClient in NTPIntervalTimeService, NTPUtil.dumpTimeAccuracy
for `TimeSync compare`) always asks port 123, so run.sh starts this server inside the unit's own
network namespace (BOARD_NETNS=1) on 127.0.0.1:123, where that port is the unit's own.

It answers each NTPv3/v4 client request (mode 3) with a server reply (mode 4, stratum 1, reference
"LOCL"): originate = the client's transmit time, receive and transmit = this machine's time plus
--offset seconds (default 0: this machine's time). It never sets any clock. Each request is logged
(--log) with the client and the time served.

  ntp-server.py [--bind 127.0.0.1] [--port 123] [--offset SECONDS] [--log FILE]
"""
import argparse
import socket
import struct
import sys
import time

NTP_EPOCH = 2208988800  # seconds from 1900-01-01 to 1970-01-01


def to_ntp(t):
    """Unix time (float) -> 64-bit NTP timestamp (seconds since 1900, 32.32 fixed point)."""
    t += NTP_EPOCH
    sec = int(t)
    frac = int((t - sec) * (1 << 32)) & 0xFFFFFFFF
    return (sec << 32) | frac


def reply(request, now, offset):
    """The server packet answering the client packet `request`, or None if it is no client request."""
    if len(request) < 48:
        return None
    first = request[0]
    version = (first >> 3) & 0x07
    mode = first & 0x07
    if mode != 3:
        return None
    client_transmit = request[40:48]
    served = now + offset
    header = struct.pack("!BBbb", (0 << 6) | (version << 3) | 4, 1, request[2], -20)
    root = struct.pack("!II", 0, 0x10)              # root delay 0, root dispersion ~0.25 ms
    ref_id = b"LOCL"
    ref = struct.pack("!Q", to_ntp(served - 1))
    recv = struct.pack("!Q", to_ntp(served))
    xmit = struct.pack("!Q", to_ntp(time.time() + offset))
    return header + root + ref_id + ref + client_transmit + recv + xmit


def main():
    ap = argparse.ArgumentParser(description="NTP server stand-in")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=123)
    ap.add_argument("--offset", type=float, default=0.0, help="seconds added to this machine's time")
    ap.add_argument("--log", default=None)
    a = ap.parse_args()
    log = open(a.log, "a", buffering=1) if a.log else sys.stderr
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((a.bind, a.port))
    log.write("%s ntp stand-in on %s:%d offset %+.3f s\n" % (time.strftime("%H:%M:%S"), a.bind, a.port, a.offset))
    while True:
        data, peer = s.recvfrom(1024)
        now = time.time()
        out = reply(data, now, a.offset)
        if out is None:
            log.write("%s %s:%d: not a client request, ignored\n" % (time.strftime("%H:%M:%S"), peer[0], peer[1]))
            continue
        s.sendto(out, peer)
        log.write("%s %s:%d: served %.3f\n" % (time.strftime("%H:%M:%S"), peer[0], peer[1], now + a.offset))


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
