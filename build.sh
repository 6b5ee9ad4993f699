#!/usr/bin/env bash
# One command for a clean checkout: Debian's aapt2 + Android 10 framework-res, then Maven builds and tests.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
exec mvn -B test "$@"
