#!/bin/sh
# Stand-in for the board's /sbin/infomanDiagnostic.sh, run by
# de.seldelia.datasync.handler.DiagnosticsDataSyncHandlerImpl (datasync task DIAG), which waits for it and
# uploads /tmp/diagnostic.tar.gz (the task's first put resource). Collects the unit's state as the board's
# programs show it (interfaces, routes, processes, disks, memory, minit services), the unit's settings and
# persistent blackboard and its logs (*.properties, *.log) from /home/infoman into diagnostic/ of that
# archive.
OUT=/tmp/diagnostic.tar.gz
DIR=$(mktemp -d /tmp/diagnostic.XXXXXX) || exit 1
D="$DIR/diagnostic"
mkdir -p "$D/home"
{
  echo "date: $(date)"
  echo "uptime: $(cat /proc/uptime)"
  echo "hostname: $(hostname)"
  uname -a
} > "$D/system.txt" 2>&1
ifconfig > "$D/ifconfig.txt" 2>&1
route -n > "$D/route.txt" 2>&1
ps > "$D/ps.txt" 2>&1
df > "$D/df.txt" 2>&1
cat /proc/meminfo > "$D/meminfo.txt" 2>&1
msvc > "$D/msvc.txt" 2>&1
for f in /home/infoman/*.properties /home/infoman/*.log; do
  [ -f "$f" ] && cp "$f" "$D/home/"
done
tar -C "$DIR" -czf "$OUT" diagnostic
rc=$?
rm -rf "$DIR"
exit $rc
