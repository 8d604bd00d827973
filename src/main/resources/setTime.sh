#!/bin/sh
# Sets the board's system time and then its RTC (CmdLineSystemTimeImpl writes this template, read with
# java.text.MessageFormat, to a temporary folder and runs it): $1 = the time as MMddHHmmyyyy.ss
date $1 && hwclock -w
