#!/usr/bin/env bash
# Stand-in for the RTS/WWT backend: builds stubs/backend/java/RtsBackend.java into target/backend and runs it
# on 127.0.0.1 (HTTP and UDP). See stubs/backend/README.md.
#
# Usage (from anywhere; the unit's classes must be built: mvn -B -q package -DskipTests):
#   stubs/backend/run.sh [--conf DIR]... [--http-port N] [--udp-port N] [--control FILE] [--no-stdin]
#     --conf DIR      folder put before stubs/conf on the class path (the same extra settings the unit gets,
#                     e.g. stubs/backend/udp; default: BOARD_CONF if set); the backend reads the unit's
#                     configuration for its paths and default ports
#     --http-port N   HTTP port (default: the port of network.rts.server, 8100 in stubs/conf)
#     --udp-port N    UDP port (default: network.event.protocol.udp.destinationPort, 8100 in stubs/conf)
#     --control FILE  control file, read and deleted when it appears (default target/backend/control)
#     --no-stdin      do not read commands from stdin (e.g. when run in the background)
#   Commands (stdin or control file): flag NAME..., payload NAME FILE, acl FILE [sha1|md5|bad-sha1|bad-md5], config [local], update ..., dsync ..., fail N, reject N, clear, status, quit
#   Environment: BOARD_CONF (as for stubs/board/run.sh), BACKEND_JAVA (java command), BACKEND_LOG
#     (commons-logging level of the unit's classes, default warn)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
OUT="$ROOT/target/backend"

CONF=""
ARGS=()
CONTROL_SET=0
while [ $# -gt 0 ]; do
  case "$1" in
    --conf) CONF="$CONF$(cd "$2" && pwd):"; shift ;;
    --control) CONTROL_SET=1; ARGS+=("$1" "$2"); shift ;;
    -h|--help) sed -n '2,17p' "$0" | sed 's/^# \{0,1\}//'; exit 0 ;;
    *) ARGS+=("$1") ;;
  esac
  shift
done
[ "$CONTROL_SET" = 1 ] || ARGS+=(--control "$OUT/control")
[ -z "$CONF" ] && [ -n "${BOARD_CONF:-}" ] && CONF="$(cd "$BOARD_CONF" && pwd):"

[ -d "$ROOT/target/classes" ] || { echo "backend: build first: mvn -B -q package -DskipTests" >&2; exit 2; }
# dependencies: target/lib, copied by the build
ls "$ROOT"/target/lib/*.jar >/dev/null 2>&1 || { echo "backend: build first: mvn -B -q package -DskipTests" >&2; exit 2; }
DEPS="$ROOT/target/lib/*"

CP="$CONF$ROOT/stubs/conf:$ROOT/target/classes:$DEPS"
mkdir -p "$OUT"
if [ ! -f "$OUT/RtsBackend.class" ] || [ "$HERE/java/RtsBackend.java" -nt "$OUT/RtsBackend.class" ]; then
  javac -nowarn -encoding UTF-8 -cp "$CP" -d "$OUT" "$HERE/java/RtsBackend.java"
fi

LEVEL="${BACKEND_LOG:-warn}"
exec "${BACKEND_JAVA:-java}" \
  -Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog \
  -Dorg.apache.commons.logging.simplelog.defaultlog="$LEVEL" \
  -Dorg.apache.commons.logging.simplelog.log.de.seldelia.util.config=error \
  -cp "$OUT:$CP" RtsBackend "${ARGS[@]}"
