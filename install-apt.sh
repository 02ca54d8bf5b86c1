#!/bin/sh
# System packages the build needs (Debian 12, amd64 or arm64). Run as root once per machine.
set -e
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res unzip ffmpeg
