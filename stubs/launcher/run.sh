#!/usr/bin/env bash
# Starts the desktop app here (Linux) through the launcher in this folder: the backend stand-in on this
# machine's port 443 and the engine stand-in in the process. Not shipped with the app.
# Usage: bash stubs/launcher/run.sh [app arguments, e.g. --background]
# Environment: DISPLAY (default: a new Xvfb on :99), VELDARIO_DATA_DIR (default: a fresh folder).
set -euo pipefail
cd "$(dirname "$0")/../.."

# The host names the app calls (and the edges its configs name) point at this machine.
hosts=$(grep -o '"[a-z0-9.-]*\.\(example\|com\)"' stubs/backend/BackendStandIn.kt | tr -d '"' | sort -u)
for h in $hosts; do
  grep -qE "^127\.0\.0\.1\s+$h\$" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done

if [ -z "${DISPLAY:-}" ]; then
  command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
  Xvfb :99 -screen 0 1400x900x24 >/dev/null 2>&1 &
  export DISPLAY=:99
  sleep 1
fi

mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
data_dir=${VELDARIO_DATA_DIR:-$(mktemp -d)}
exec java -Dveldario.dataDir="$data_dir" -cp "target/classes:$(cat target/cp.txt)" stubs.LauncherKt "$@"
