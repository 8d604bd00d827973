#!/bin/sh
# chat with the GSM modem, a chat script file (ChatUtil.chat(device, file)):
#   chatWrapper.sh <modem device> <chat script>
# the dialogue (chat -v) goes to stderr; the exit code is that of chat
exec chat -v -s -f "$2" < "$1" > "$1"
