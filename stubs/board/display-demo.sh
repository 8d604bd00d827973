#!/usr/bin/env bash
# Runs one of the display demos against the stand-in of its display: makes a pty (socat) with the display's
# responder at the other end (stubs/board/dev/m100-display.py, ea-display.py), linked into a working folder under
# the name the demo's settings give, and runs the demo there (the board's VM name "Mika" through BoardLauncher,
# so that the M100 demos take their javax.comm serial setup; the javax.comm stand-in opens a port by its path).
#
# Usage (after mvn -B -q package -DskipTests):  stubs/board/display-demo.sh DEMO [SECONDS]
#   DEMO     m100     de.seldelia.infoman.io.lcd.m100.demo.M100Demo      (port sio1; keys DOWN/UP count)
#            m100scl  de.seldelia.infoman.io.lcd.m100.demo.M100SCLDemo   (port sio1; F1 starts, F1/F3/F6 answer)
#            scl      de.seldelia.infoman.scl.controller.demo.SCLDemo    (/scl-demo.properties, port m100,
#                     checklist stubs/board/dev/scl-checklist.properties as ./scl/safetyChecklist)
#            edip     de.seldelia.infoman.io.lcd.eaedip2407.Demo         (its default.properties, port eaedip2407)
#            ic6963   de.seldelia.infoman.io.lcd.eaic6963.Demo6963       (its default.properties, port eaic6963)
#   SECONDS  the M100 demos run until stopped (Ctrl-C), or this many seconds
# Working folder: target/display-demo/DEMO (DEMO_DIR). The display's log is display.log there (M100: the screen
# each time it changes, also in screen); M100 keys: names written to keys there (F1..F6, LEFT, RIGHT, UP, DOWN,
# RETURN, 0..9, INIT, wait N), e.g. echo "F1 F1 F3" > target/display-demo/scl/keys.
# Environment: DEMO_LOG (commons-logging level of the demo, default info), DEMO_JAVA (java command).
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
DEMO="${1:-}"; SECS="${2:-}"
case "$DEMO" in
  m100)    CLASS=de.seldelia.infoman.io.lcd.m100.demo.M100Demo; PORT=sio1 ;;
  m100scl) CLASS=de.seldelia.infoman.io.lcd.m100.demo.M100SCLDemo; PORT=sio1 ;;
  scl)     CLASS=de.seldelia.infoman.scl.controller.demo.SCLDemo; PORT=m100 ;;
  edip)    CLASS=de.seldelia.infoman.io.lcd.eaedip2407.Demo; PORT=eaedip2407 ;;
  ic6963)  CLASS=de.seldelia.infoman.io.lcd.eaic6963.Demo6963; PORT=eaic6963 ;;
  *) sed -n '2,19p' "$0" | sed 's/^# \{0,1\}//'; exit 2 ;;
esac
[ -d "$ROOT/target/classes" ] && ls "$ROOT"/target/lib/*.jar >/dev/null 2>&1 \
  || { echo "display-demo: build first: mvn -B -q package -DskipTests" >&2; exit 2; }
W="${DEMO_DIR:-$ROOT/target/display-demo/$DEMO}"
mkdir -p "$W"; cd "$W"; rm -f "$PORT" keys screen
case "$DEMO" in
  m100|m100scl|scl) RESP=(python3 "$HERE/dev/m100-display.py" --log "$W/display.log" --screen "$W/screen" --keys "$W/keys") ;;
  edip)   RESP=(python3 "$HERE/dev/ea-display.py" --type edip --log "$W/display.log") ;;
  ic6963) RESP=(python3 "$HERE/dev/ea-display.py" --type ic6963 --log "$W/display.log") ;;
esac
if [ "$DEMO" = scl ]; then
  mkdir -p scl; [ -f scl/safetyChecklist ] || cp "$HERE/dev/scl-checklist.properties" scl/safetyChecklist
fi
LCLASSES="$ROOT/target/board-launcher"
if [ ! -f "$LCLASSES/BoardLauncher.class" ] || [ "$HERE/java/BoardLauncher.java" -nt "$LCLASSES/BoardLauncher.class" ]; then
  mkdir -p "$LCLASSES"; javac -nowarn -d "$LCLASSES" "$HERE/java/BoardLauncher.java"
fi
socat -d -lf "$W/socat.log" "PTY,link=$W/$PORT,raw,echo=0" "EXEC:${RESP[*]}" & SOCAT=$!
trap 'kill $SOCAT 2>/dev/null; wait $SOCAT 2>/dev/null || true' EXIT
for _ in $(seq 50); do [ -e "$PORT" ] && break; sleep 0.1; done
[ -e "$PORT" ] || { echo "display-demo: the display's pty did not come up (see $W/socat.log)" >&2; exit 1; }
echo "display-demo: $CLASS in $W, display $PORT -> $(readlink "$PORT"), log $W/display.log"
${SECS:+timeout --foreground "$SECS"} "${DEMO_JAVA:-java}" \
  -Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog \
  -Dorg.apache.commons.logging.simplelog.defaultlog="${DEMO_LOG:-info}" \
  -Dorg.apache.commons.logging.simplelog.log.de.seldelia.infoman.scl.controller.demo.DummyEventQueueImpl=trace \
  -Dboard.main="$CLASS" -cp "$ROOT/target/classes:$ROOT/target/lib/*:$LCLASSES" BoardLauncher && RC=0 || RC=$?
[ "$RC" = 124 ] && RC=0
sleep 0.5
exit "$RC"
