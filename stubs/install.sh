#!/usr/bin/env bash
# Installs the stand-ins that the tools find at fixed places: csh (Debian's), the Aleph batch
# environment (/lims/bin/get_env, /lims/bin/batch/updatedoc) and get_ora_passwd on the PATH
# (/usr/local/bin). Run as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -x /bin/csh ]; then
  apt-get update -qq && apt-get install -y -qq csh
fi
mkdir -p /lims/bin/batch
ln -sf "$here/batch/get_env" /lims/bin/get_env
ln -sf "$here/batch/updatedoc" /lims/bin/batch/updatedoc
ln -sf "$here/bin/get_ora_passwd" /usr/local/bin/get_ora_passwd
