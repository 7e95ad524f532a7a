#!/bin/sh
# Installs and starts the database and lays the configuration files under /mnt/lib/cfg (run as root; safe to run again).
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb < cfg/schema.sql
mkdir -p /mnt/lib/cfg/parser /mnt/lib/cfg/camera /mnt/user/camera
cp cfg/sensorDBParser cfg/zigbee /mnt/lib/cfg/
cp cfg/parser/sensors.xml cfg/parser/user_sensors.xml /mnt/lib/cfg/parser/
