#!/bin/sh
# Stand-in for the board's /sbin/linkStdOut.sh <from> <to>, run twice by Serial2SerialLink (console
# `serialLink start <port1> <port2>`, the GSM debugging link of type serial), once for each direction: copies
# what arrives on the port <from> to the port <to> until it is ended (the link's stop destroys it and kills
# the cat processes).
exec cat "$1" > "$2"
