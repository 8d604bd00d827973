#!/bin/sh
# Stand-in for the board's /sbin/routingFlush.sh (network.routing.flush): flushes the routing and
# masquerading rules that other services set, i.e. the NAT table and the FORWARD chain of the
# stand-in board's firewall (stubs/board/bin/iptables, state/iptables.json), and switches IP
# forwarding off (the board's /proc/sys/net/ipv4/ip_forward, a scratch file in the unit's namespace).
# Changes nothing on this machine.
here="$(dirname "$(readlink -f "$0")")"
"$here/iptables" -t nat -F || exit 1
"$here/iptables" -F FORWARD || exit 1
[ -w /proc/sys/net/ipv4/ip_forward ] && [ -n "${BOARD_STATE:-}" ] && echo 0 > /proc/sys/net/ipv4/ip_forward
exit 0
