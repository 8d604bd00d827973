#!/usr/bin/env bash
# Stand-in for the board's start of the unit (the init script that starts Mika with Infoman):
# runs de.seldelia.infoman.InfomanMain on this machine against the stand-in board, contained.
#
# Usage (as root, from anywhere):
#   stubs/board/run.sh [-k|--keep] [-D<key>=<value>]... [-J<jvm option>]... [-- <args for InfomanMain>]
#     -k, --keep      keep the scratch folder of the last run (default: a fresh one each run)
#     -D<k>=<v>       extra system property for the unit (e.g. -Dorg.apache.commons.logging.Log=...)
#     -J<opt>         extra JVM option (e.g. -J-Xmx128m)
#     -h, --help      this text
#   Environment: BOARD_KEEP=1 (as -k), BOARD_JAVA_OPTS (extra JVM options, split at blanks),
#     BOARD_DIR (scratch folder, default <project>/target/board), BOARD_JAVA (java command),
#     BOARD_VM_NAME (VM name the unit sees, default Mika; empty = the JVM's own), INFOMAN_IO_DIR
#     (digital/analog IO stand-in state for the native stand-in library, default <scratch>/io).
#     BOARD_MODEM=1 (the GSM modem stand-in also when the settings do not use GPRS, e.g. for GPRSTest),
#     BOARD_CONF (a folder of settings before stubs/conf on the classpath, e.g. an infoman-local.properties
#     of its own), BOARD_NETNS=1 (the unit in a network namespace of its own, with only its loopback: reach
#     it with `nsenter -t <pid of the unit> -n <command>`; the NTP stand-in then serves 127.0.0.1:123 there,
#     BOARD_NTP_OFFSET=<s> serves this machine's time plus s seconds).
#   The exit code is the unit's.
#
# What it does: builds a scratch folder (target/board), enters private mount/pid/uts/ipc namespaces
# (unshare; the network namespace stays shared so 127.0.0.1 ports are reachable from outside), lays
# overlays (lower = this machine's folder, upper/work in the scratch folder) over /etc /home /var /run
# /tmp /usr (so /bin /sbin /lib too) and /dev, binds scratch folders/files over /sys/power, /sys/class,
# /proc/cpuinfo, /proc/sys/net/ipv4/ip_forward and the unit's /proc/self/net, seeds the board's files
# from stubs/board/root, puts the stand-in board programs (stubs/board/bin) first on PATH and at
# /bin /sbin /usr/bin /usr/sbin, starts the device stand-ins (ptys made by socat with a responder on the
# other end, stubs/board/dev), and runs the unit with classpath stubs/conf:target/classes:target/lib/*.
# Nothing the unit writes reaches this machine; the stand-ins change nothing on it. When the unit
# exits, the device stand-ins are stopped (and the pid namespace ends with everything left in it).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
BOARD="${BOARD_DIR:-$ROOT/target/board}"
# a checkout below one of the folders the board's tree is laid over (e.g. /tmp) keeps its scratch outside them
if [ -z "${BOARD_DIR:-}" ]; then
  case "$BOARD" in
    /etc/*|/usr/*|/home/*|/var/*|/tmp/*|/run/*|/dev/*) BOARD="/root/.cache/infoman-board/$(echo "$ROOT" | md5sum | cut -c1-8)" ;;
  esac
fi

# ------------------------------------------------------------------ stage 2: inside the namespaces
inside() {
  STATE="$BOARD/state"
  # a network of the unit's own (BOARD_NETNS=1): only its loopback, up
  [ "${BOARD_NETNS:-0}" = 1 ] && ip link set lo up
  # mount(8) keeps its own table in /run/mount/utab: the scratch folder's instead
  export LIBMOUNT_UTAB="$BOARD/mnt/utab"
  log() { echo "[board] $*" >&2; }

  # this machine's programs stay reachable for the stand-ins that show things (date), read-only
  mkdir -p "$BOARD/mnt/host-usr"
  : > "$LIBMOUNT_UTAB"
  mount --bind /usr "$BOARD/mnt/host-usr"
  mount -o remount,bind,ro "$BOARD/mnt/host-usr"
  # overlays over the board's folders
  for d in etc home var run tmp usr; do
    mkdir -p "$BOARD/ovl/$d/upper" "$BOARD/ovl/$d/work"
    mount -t overlay "board-$d" -o "lowerdir=/$d,upperdir=$BOARD/ovl/$d/upper,workdir=$BOARD/ovl/$d/work" "/$d"
  done
  # /dev: overlay (watchdog nodes, device links), keeping this machine's pts and a private shm
  mkdir -p "$BOARD/ovl/dev/upper" "$BOARD/ovl/dev/work" "$BOARD/mnt/pts"
  mount --bind /dev/pts "$BOARD/mnt/pts"
  mount -t overlay board-dev -o "lowerdir=/dev,upperdir=$BOARD/ovl/dev/upper,workdir=$BOARD/ovl/dev/work" /dev
  mount --move "$BOARD/mnt/pts" /dev/pts
  mount -t tmpfs board-shm /dev/shm

  # the board's own files (minit services, /home/infoman, watchdog nodes, ...)
  for d in etc home var usr dev; do
    [ -d "$HERE/root/$d" ] && cp -a "$HERE/root/$d/." "/$d/"
  done
  # the stand-in board programs at the board's absolute paths (/bin, /sbin -> usr/bin, usr/sbin here)
  for p in "$HERE"/bin/*; do
    n="$(basename "$p")"
    for dir in /usr/bin /usr/sbin; do
      rm -f "$dir/$n"
      ln -s "$p" "$dir/$n"
    done
  done

  # /sys and /proc/sys read-only, then the board's files the unit reads or writes bound over them
  mkdir -p "$BOARD/sys/power" "$BOARD/sys/class" "$BOARD/proc"
  rm -f "$BOARD/sys/power/state"   # a kept scratch: the last run's sleep FIFO (dev/power-state.py makes it anew)
  cp -a "$HERE/root/sys/power/." "$BOARD/sys/power/"
  cp -a "$HERE/root/sys/class/." "$BOARD/sys/class/"
  cp -a "$HERE/root/proc/." "$BOARD/proc/"
  mount --rbind /sys /sys
  mount -o remount,bind,ro /sys
  mount --bind /proc/sys /proc/sys
  mount -o remount,bind,ro /proc/sys
  mount --bind "$BOARD/sys/power" /sys/power
  mount --bind "$BOARD/sys/class" /sys/class
  mount --bind "$BOARD/proc/cpuinfo" /proc/cpuinfo
  mount --bind "$BOARD/proc/ip_forward" /proc/sys/net/ipv4/ip_forward

  # board state kept by the stand-in programs
  export BOARD_STATE="$STATE"
  export PATH="$HERE/bin:$PATH"
  export INFOMAN_IO_DIR="${INFOMAN_IO_DIR:-$BOARD/io}"
  mkdir -p "$STATE" "$INFOMAN_IO_DIR" "$BOARD/dev"
  "$HERE/bin/board-state" init
  # the board's init (minit) has started its services before the unit starts
  for s in net services; do
    [ -d "/etc/minit/$s" ] && { "$HERE/bin/msvc" -u "$s" >/dev/null || log "minit service $s did not start"; }
  done

  # device stand-ins: a pty (socat) per serial device, a responder at the other end
  DEVPIDS=()
  start_device() { # <device path> <responder> [args]
    local dev="$1"; shift
    socat -d -lf "$BOARD/dev/$(basename "$dev").socat.log" \
      "PTY,link=$dev,raw,echo=0,mode=660" "EXEC:$*" &
    DEVPIDS+=($!)
    for _ in $(seq 50); do [ -e "$dev" ] && break; sleep 0.1; done
    [ -e "$dev" ] || { log "device stand-in $dev did not come up"; return 1; }
    # hold the line open so that the unit's closing and reopening does not end socat
    exec {fd}<>"$dev"
    log "device $dev -> $(readlink "$dev") ($*)"
  }
  # the coprocessor's inputs (ignition, ...): a run's own pm.state in BOARD_CONF is the start state
  rm -f "$BOARD/dev/unit.pid"
  [ -n "${BOARD_CONF:-}" ] && [ -f "$BOARD_CONF/pm.state" ] && cp "$BOARD_CONF/pm.state" "$BOARD/dev/pm.state"
  start_device /dev/ttyS2 python3 "$HERE/dev/pm-coproc.py" --state "$BOARD/dev/pm.state" --log "$BOARD/dev/pm.log" \
    --io-dir "$INFOMAN_IO_DIR" --unit-pid "$BOARD/dev/unit.pid"
  # the board's sleep: /sys/power/state blocks a write until a wake-up source wakes the board
  python3 "$HERE/dev/power-state.py" --fifo "$BOARD/sys/power/state" --wakeup "$BOARD/sys/power/wakeup" \
    --pm-state "$BOARD/dev/pm.state" --io-dir "$INFOMAN_IO_DIR" --log "$STATE/power.log" &
  DEVPIDS+=($!)
  # NTP server on 127.0.0.1:123 (the port the unit's NTP client uses), in a network of the unit's own only
  if [ "${BOARD_NETNS:-0}" = 1 ]; then
    python3 "$HERE/dev/ntp-server.py" --port 123 --offset "${BOARD_NTP_OFFSET:-0}" --log "$BOARD/dev/ntp.log" &
    DEVPIDS+=($!)
  fi
  # GSM modem (dev/modem.py, powered by the coprocessor's GSM pins) when the run's settings use GPRS
  # a setting of the run, or the default given: the first infoman-local.properties on the unit's classpath
  # (BOARD_CONF's, else stubs/conf's) is the one the unit reads
  setting() { local f="${BOARD_CONF:-}/infoman-local.properties" v; [ -f "$f" ] || f="$ROOT/stubs/conf/infoman-local.properties"
    v="$(sed -n "s/^[[:space:]]*${1//./\\.}[[:space:]]*[=:][[:space:]]*//p" "$f" | tail -n 1 | tr -d '\r' | sed 's/[[:space:]]*$//')"
    echo "${v:-${2:-}}"; }
  if [ "${BOARD_MODEM:-0}" = 1 ] || [ "$(setting network.dev)" = gprs ] || [ "$(setting infoman.network.gprsFallback)" = true ] || [ "$(setting infoman.geo)" = true ]; then
    start_device "$(setting network.gsm.portName /dev/ttySA0)" python3 "$HERE/dev/modem.py" --state "$BOARD/dev/modem.state" \
      --log "$BOARD/dev/modem.log" --pm-out "$BOARD/dev/pm.state.out"
  fi
  # CAN bus (settings can=true): the folder can.device (rx FIFO, tx file; stubs/native/can.c) is
  # $BOARD/dev/can bound there, with the other nodes on the bus (stubs/board/dev/can-node.py)
  if [ "$(setting can)" = true ]; then
    CANDEV="$(setting can.device /dev/can0)"
    mkdir -p "$BOARD/dev/can" "$CANDEV"; [ -p "$BOARD/dev/can/rx" ] || mkfifo -m 666 "$BOARD/dev/can/rx"
    mount --bind "$BOARD/dev/can" "$CANDEV"
    python3 "$HERE/dev/can-node.py" "$BOARD/dev/can" --log "$BOARD/dev/can-node.log" & DEVPIDS+=($!)
    # impact sensor on the bus (crashsensor=true, crashsensor.type=can): impacts written to $BOARD/dev/impact-can.cmd
    if [ "$(setting crashsensor)" = true ] && [ "$(setting crashsensor.type)" = can ]; then
      python3 "$HERE/dev/impact-sensor-can.py" "$BOARD/dev/can" --base "$(setting crashsensor.can.baseId 0x180)" \
        --control "$BOARD/dev/impact-can.cmd" --log "$BOARD/dev/impact-can.log" & DEVPIDS+=($!)
    fi
    # IO board on the bus (io.can=true): inputs written to $BOARD/dev/canio.cmd, outputs in $BOARD/dev/canio.out
    if [ "$(setting io.can)" = true ]; then
      python3 "$HERE/dev/canio-board.py" "$BOARD/dev/can" --base "$(setting io.can.baseId 0x200)" \
        --control "$BOARD/dev/canio.cmd" --outputs "$BOARD/dev/canio.out" --log "$BOARD/dev/canio.log" & DEVPIDS+=($!)
    fi
    # Mifare reader on the bus (mifare=true, mifare.type=can): card numbers written to $BOARD/dev/mifare-can.card
    if [ "$(setting mifare)" = true ] && [ "$(setting mifare.type)" = can ]; then
      python3 "$HERE/dev/mifare-reader-can.py" "$BOARD/dev/can" --base "$(setting mifare.can.baseId 0x080)" \
        --card "$BOARD/dev/mifare-can.card" --log "$BOARD/dev/mifare-can.log" & DEVPIDS+=($!)
    fi
    log "CAN bus $CANDEV -> $BOARD/dev/can (frames in: rx, out: tx)"
  fi
  # Mifare card reader (mifare=true, mifare.type usb): card numbers written to $BOARD/dev/mifare.card
  if [ "$(setting mifare)" = true ] && [ "$(setting mifare.type)" != can ] && [ -n "$(setting mifare.device)" ]; then
    start_device "$(setting mifare.device)" python3 "$HERE/dev/mifare-reader.py" --log "$BOARD/dev/mifare.log" --card "$BOARD/dev/mifare.card"
  fi
  # impact sensor (crashsensor=true, crashsensor.type usb): impacts and silence written to $BOARD/dev/impact.cmd
  if [ "$(setting crashsensor)" = true ] && [ "$(setting crashsensor.type)" != can ] && [ -n "$(setting crashsensor.device)" ]; then
    start_device "$(setting crashsensor.device)" python3 "$HERE/dev/impact-sensor.py" --dir "$BOARD/dev"
  fi
  # Wherenet 24730 tag (io.24730=true): its blinks in $BOARD/dev/wherenet.log; reports written to $BOARD/dev/wherenet.cmd
  if [ "$(setting io.24730)" = true ] && [ -n "$(setting io.24730.device)" ]; then
    start_device "$(setting io.24730.device)" python3 "$HERE/dev/wherenet-reader.py" --log "$BOARD/dev/wherenet.log" --control "$BOARD/dev/wherenet.cmd"
  fi
  # M100 display of the safety checklist (scl=true): the screen in $BOARD/dev/m100.screen and m100.log; key names
  # (F1..F6, LEFT, RIGHT, ...) written to $BOARD/dev/m100.keys are pressed
  if [ "$(setting scl)" = true ]; then
    M100DEV="$(setting scl.lcd.device)"
    start_device "${M100DEV:-/dev/ttyS3}" python3 "$HERE/dev/m100-display.py" --log "$BOARD/dev/m100.log" \
      --screen "$BOARD/dev/m100.screen" --keys "$BOARD/dev/m100.keys"
  fi
  # GPS receiver (infoman.geo=true): NMEA from dev/gps-feeder.py (track BOARD_GPS_TRACK, default
  # dev/gps-track.nmea) on gps.device; a user appends sentences to $BOARD/dev/gps.in
  if [ "$(setting infoman.geo false)" = true ]; then
    start_device "$(setting gps.device /dev/ttyS1)" python3 "$HERE/dev/gps-feeder.py" --log "$BOARD/dev/gps.log" \
      --input "$BOARD/dev/gps.in" ${BOARD_GPS_TRACK:+--track "$BOARD_GPS_TRACK"}
  fi

  stop_devices() {
    for p in "${DEVPIDS[@]}"; do kill "$p" 2>/dev/null || true; done
    wait "${DEVPIDS[@]}" 2>/dev/null || true
  }
  trap 'stop_devices' EXIT
  UNIT=""
  trap '[ -n "$UNIT" ] && kill -TERM "$UNIT" 2>/dev/null; true' INT TERM

  # the unit: its /proc/self/net is the board's (routes, interfaces kept by the stand-in programs)
  cd /home/infoman
  set +e
  /bin/sh -c 'mount --bind "$0/state/proc-net" /proc/$$/net && exec "$@"' "$BOARD" "$@" &
  UNIT=$!
  echo "$UNIT" > "$BOARD/dev/unit.pid"
  wait "$UNIT"; rc=$?
  # a signal (INT/TERM) interrupts the first wait: wait for the unit's own end
  while kill -0 "$UNIT" 2>/dev/null; do wait "$UNIT"; rc=$?; done
  set -e
  log "unit exited with $rc"
  exit "$rc"
}

# ------------------------------------------------------------------ stage 1: on this machine
outside() {
KEEP="${BOARD_KEEP:-0}"
JAVA_OPTS=()
[ -n "${BOARD_JAVA_OPTS:-}" ] && read -r -a JAVA_OPTS <<< "$BOARD_JAVA_OPTS"
while [ $# -gt 0 ]; do
  case "$1" in
    -k|--keep) KEEP=1 ;;
    -D*) JAVA_OPTS+=("$1") ;;
    -J*) JAVA_OPTS+=("${1#-J}") ;;
    -h|--help) sed -n '2,20p' "$0" | sed 's/^# \{0,1\}//'; exit 0 ;;
    --) shift; break ;;
    *) break ;;
  esac
  shift
done

[ "$(id -u)" = 0 ] || { echo "run.sh: must run as root (mount namespaces and overlays)" >&2; exit 2; }
for c in unshare socat python3 java javac; do
  command -v "$c" >/dev/null || { echo "run.sh: '$c' not found (Debian: socat, python3, default-jdk-headless)" >&2; exit 2; }
done
[ -d "$ROOT/target/classes" ] || { echo "run.sh: build first: mvn -B -q package -DskipTests" >&2; exit 2; }
[ -d "$ROOT/target/native" ] || echo "run.sh: warning: no target/native (JNI stand-ins)" >&2

# dependencies: target/lib, copied by the build
ls "$ROOT"/target/lib/*.jar >/dev/null 2>&1 || { echo "run.sh: build first: mvn -B -q package -DskipTests" >&2; exit 2; }
DEPS="$ROOT/target/lib/*"

# the launcher class (sets the board's VM name, see stubs/board/java/BoardLauncher.java)
LCLASSES="$ROOT/target/board-launcher"
if [ ! -f "$LCLASSES/BoardLauncher.class" ] || [ "$HERE/java/BoardLauncher.java" -nt "$LCLASSES/BoardLauncher.class" ]; then
  mkdir -p "$LCLASSES"
  javac -nowarn -d "$LCLASSES" "$HERE/java/BoardLauncher.java"
fi

# scratch folder
case "$BOARD" in
  /|/etc*|/usr*|/home|/home/*|/var*|/tmp|/tmp/*|/run*|/dev*|/sys*|/proc*|*[,:\ ]*) echo "run.sh: unusable BOARD_DIR $BOARD" >&2; exit 2 ;;
esac
if [ "$KEEP" != 1 ] && [ -e "$BOARD" ]; then
  rm -rf --one-file-system "$BOARD"
fi
mkdir -p "$BOARD"
echo "[board] scratch: $BOARD" >&2

# what must not change on this machine: compared after the run
host_state() {
  { cat /etc/resolv.conf /etc/hosts 2>/dev/null || true
    ip route 2>/dev/null || cat /proc/net/route
    if command -v iptables-save >/dev/null; then iptables-save 2>/dev/null | grep -v '^#' || true; fi
    cat /proc/sys/net/ipv4/ip_forward
    hostname
    ls /dev /home
    ls -a /run/mount 2>/dev/null || true
  } | md5sum
}
BEFORE="$(host_state)"; T0="$(date +%s)"; M0="$(cut -d' ' -f1 /proc/uptime)"

JAVA="${BOARD_JAVA:-java}"
NETNS=()
[ "${BOARD_NETNS:-0}" = 1 ] && NETNS=(--net)
unshare --mount --propagation private --pid --fork --mount-proc --uts --ipc "${NETNS[@]}" --kill-child \
  "$0" --inside \
  "$JAVA" -Djava.library.path="$ROOT/target/native" -Dboard.vm.name="${BOARD_VM_NAME-Mika}" \
  "${JAVA_OPTS[@]}" -cp "${BOARD_CONF:+$BOARD_CONF:}$ROOT/stubs/conf:$ROOT/target/classes:$DEPS:$LCLASSES" BoardLauncher "$@" &
UPID=$!
# INT/TERM/HUP: passed to the namespace's first process (stage 2), which stops the unit
forward() { local inner; inner="$(cat "/proc/$UPID/task/$UPID/children" 2>/dev/null)"; [ -n "$inner" ] && kill -"$1" $inner 2>/dev/null; }
trap 'forward TERM' TERM; trap 'forward INT' INT; trap 'forward HUP' HUP
set +e
wait "$UPID"; rc=$?
while kill -0 "$UPID" 2>/dev/null; do wait "$UPID"; rc=$?; done
set -e
trap - TERM INT HUP

# clock: wall clock must have advanced like the monotonic clock
T1="$(date +%s)"; M1="$(cut -d' ' -f1 /proc/uptime)"
DRIFT="$(python3 -c "print(abs(($T1-$T0)-($M1-$M0)))")"
if [ "$(host_state)" != "$BEFORE" ]; then
  echo "[board] WARNING: resolv.conf/hosts/routes/iptables/ip_forward/hostname/dev of this machine changed during the run" >&2
fi
python3 -c "import sys; sys.exit(0 if $DRIFT < 3 else 1)" || echo "[board] WARNING: the clock of this machine jumped by ${DRIFT}s during the run" >&2
echo "[board] scratch: $BOARD (exit $rc)" >&2
exit "$rc"
}

# the whole file is read before anything runs (editing it during a run cannot derail the run)
if [ "${1:-}" = "--inside" ]; then
  shift
  inside "$@"
else
  outside "$@"
fi
exit $?
