#!/bin/sh
# Stand-in for the board's /sbin/link2tcp.sh <port> <host> <tcp port>, run by Serial2TCPLink (the GSM debugging
# link of GPRSChannel, network.gsm.debug.type=tcp: /dev/ttyMUX3 to network.gsm.debug.tcp.host/port): copies
# between the serial port and a TCP connection to host:port, both ways, until either end closes or it is ended.
exec socat "OPEN:$1" "TCP:$2:$3"
