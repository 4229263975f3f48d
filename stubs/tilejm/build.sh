#!/usr/bin/env bash
# Builds libtilejm.so, the stand-in for the native tilejm library, from tilejm.c.
# Usage: build.sh JAVA_HOME OUTPUT_DIR; the library goes to OUTPUT_DIR/<prefix>/, where <prefix> is
# the folder TileJM reads on this machine.
set -e
case "$(uname -m)" in
    x86_64|amd64) prefix=linux-x86-64 ;;
    aarch64|arm64) prefix=linux-aarch64 ;;
    *) echo "unsupported architecture: $(uname -m)" >&2; exit 1 ;;
esac
mkdir -p "$2/$prefix"
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" \
    -o "$2/$prefix/libtilejm.so" "$(dirname "$0")/tilejm.c" -lcrypto
