#!/bin/bash
# Creates the database storage and the user seescoa/PASSWORD that DatabaseListener connects with,
# loads the schema, and creates the image folder under the repository root. Run as root with
# MariaDB running; safe to run again.
set -e
cd "$(dirname "$0")/.."
mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS storage;
CREATE USER IF NOT EXISTS 'seescoa'@'localhost' IDENTIFIED BY 'PASSWORD';
GRANT ALL PRIVILEGES ON storage.* TO 'seescoa'@'localhost';
SQL
mysql -u root storage < sql/storage.sql
mkdir -p testcases/scss/storage/imagedatabase
