#!/usr/bin/env bash
# Network namespace for the stand-in UPnP/DLNA TV renderer (written from the client's calls):
# a private address of this script's own making, reachable from the host over a veth pair.
#   stubs/netns.sh up | down | run-renderer [friendly name] [port]
# Settings (environment): TV_NETNS (obscured-tv), TV_HOST_ADDR (10.77.0.1/24, host side),
# TV_NS_ADDR (10.77.0.2/24, namespace side), TV_HOST_IF (obscured-h), TV_NS_IF (obscured-t).
set -euo pipefail
NS=${TV_NETNS:-obscured-tv}
HOST_ADDR=${TV_HOST_ADDR:-10.77.0.1/24}
NS_ADDR=${TV_NS_ADDR:-10.77.0.2/24}
HOST_IF=${TV_HOST_IF:-obscured-h}
NS_IF=${TV_NS_IF:-obscured-t}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
CLASSPATH_FILE=$ROOT/target/stubs-classpath.txt

up() {
  [ -e "/var/run/netns/$NS" ] || ip netns add "$NS"
  ip link show "$HOST_IF" >/dev/null 2>&1 || ip link add "$HOST_IF" type veth peer name "$NS_IF" netns "$NS"
  ip addr replace "$HOST_ADDR" dev "$HOST_IF"
  ip link set "$HOST_IF" up
  ip -n "$NS" addr replace "$NS_ADDR" dev "$NS_IF"
  ip -n "$NS" link set lo up
  ip -n "$NS" link set "$NS_IF" up
  # SSDP M-SEARCH to 239.255.255.250 goes out over the veth on both sides.
  ip route replace 224.0.0.0/4 dev "$HOST_IF"
  ip -n "$NS" route replace 224.0.0.0/4 dev "$NS_IF"
}

down() {
  if [ -e "/var/run/netns/$NS" ]; then
    for pid in $(ip netns pids "$NS"); do kill "$pid" 2>/dev/null || true; done
    ip netns del "$NS"
  fi
  # Deleting the namespace removes the pair; this covers a host end left without its peer.
  ip link del "$HOST_IF" 2>/dev/null || true
}

run_renderer() {
  [ -d "$ROOT/target/test-classes/media/obscured/stubs/renderer" ] || { echo "run 'mvn -B -q test-compile' first" >&2; exit 1; }
  [ -s "$CLASSPATH_FILE" ] || (cd "$ROOT" && mvn -B -q dependency:build-classpath -Dmdep.outputFile="$CLASSPATH_FILE")
  exec ip netns exec "$NS" java -cp "$ROOT/target/test-classes:$ROOT/target/classes:$(cat "$CLASSPATH_FILE")" \
    media.obscured.stubs.renderer.RendererStandInKt "${NS_ADDR%/*}" "${1:-Stand-in TV}" "${2:-49152}"
}

case "${1:-}" in
  up) up ;;
  down) down ;;
  run-renderer) shift; run_renderer "$@" ;;
  *) echo "usage: $0 up|down|run-renderer [friendly name] [port]" >&2; exit 2 ;;
esac
