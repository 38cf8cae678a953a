#!/usr/bin/env bash
# Writes the hosts file for the test JVM: stubs/hosts with its 127.0.0.x addresses moved to a network of this
# checkout's own (127.<n>.0.x, n from the checkout's path), so that test runs in several checkouts on one machine
# don't share the stand-in server's ports. Usage: stub-hosts.sh <project root> <out file>
set -euo pipefail
root=$(cd "$1" && pwd) out=$2
n=$(( $(printf '%s' "$root" | cksum | cut -d' ' -f1) % 200 + 20 ))
mkdir -p "$(dirname "$out")"
sed -E "s/^127\.0\.0\.([2-9])/127.$n.0.\1/" "$root/stubs/hosts" > "$out"
