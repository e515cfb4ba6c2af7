#!/bin/bash
# Builds the project and runs all tests: starts MariaDB if it is not running, sets up the
# storage database, then runs Maven under a virtual display. Run from anywhere, as root.
set -e
cd "$(dirname "$0")/.."
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
bash sql/setup.sh
xvfb-run -a mvn -B test
