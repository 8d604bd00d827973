#!/bin/sh
# chat with the GSM modem, one command (ChatUtil.chat(device, timeout, cmd)):
#   chatWrapperSingle.sh <modem device> <timeout s> "<send> <expect> [<send> <expect>...]"
# the dialogue (chat -v) goes to stderr; the exit code is that of chat
set -f
exec chat -v -s -t "$2" "" $3 < "$1" > "$1"
