#!/usr/bin/env bash
# Installs the stand-ins that the tools find at fixed places: get_ora_passwd on the PATH
# (/usr/local/bin). Run as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ln -sf "$here/bin/get_ora_passwd" /usr/local/bin/get_ora_passwd
