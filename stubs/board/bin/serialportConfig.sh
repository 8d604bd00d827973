#!/bin/sh
# Stand-in for the board's /sbin/serialportConfig.sh, run by the serial links (de.seldelia.infoman.io.linux.io:
# Serial2SerialLink of the console's `serialLink start`, Serial2TCPLink of the GSM debugging link) on each port
# before linking it: sets the port up for a transparent link (115200 baud, 8N1, raw, no echo, no flow
# control). The exit code is stty's (not 0 for a port that is not there or is no terminal).
exec stty -F "$1" 115200 cs8 -cstopb -parenb raw -echo -crtscts
