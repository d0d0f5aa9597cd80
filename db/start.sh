#!/bin/bash
# Starts the project's own MariaDB (127.0.0.1:3307, data in db/.data) and makes database mbank
# (user mbank / password mbank) with db/schema.sql and db/data.sql.
#   db/start.sh           start if not running; load schema and data only if mbank does not exist yet
#   db/start.sh --reset   the same, then drop mbank and load schema and data again (known state)
#   db/start.sh --stop    stop the server
# JDBC: jdbc:mariadb://127.0.0.1:3307/mbank  (root has no password, on this server only)
set -e
db=$(cd "$(dirname "$0")" && pwd)
data=$db/.data
sock=$data/mysqld.sock
me=$(id -un)
export PATH=$PATH:/usr/sbin:/usr/local/sbin
admin() { mariadb --no-defaults -S "$sock" -uroot --default-character-set=utf8mb4 "$@"; }
up() { mariadb-admin --no-defaults -S "$sock" -uroot ping >/dev/null 2>&1; }

if [ "$1" = --stop ]; then
	up && mariadb-admin --no-defaults -S "$sock" -uroot shutdown
	exit 0
fi

if ! command -v mariadbd >/dev/null; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -qq && apt-get install -y mariadb-server
fi

if ! up; then
	if [ ! -d "$data/mysql" ]; then
		mkdir -p "$data"
		mariadb-install-db --no-defaults --datadir="$data" --user="$me" --lower-case-table-names=1 \
			--auth-root-authentication-method=normal --skip-test-db >"$data/install.log" 2>&1 \
			|| { cat "$data/install.log"; exit 1; }
	fi
	setsid mariadbd --no-defaults --datadir="$data" --socket="$sock" --pid-file="$data/mysqld.pid" \
		--log-error="$data/error.log" --port=3307 --bind-address=127.0.0.1 --skip-name-resolve \
		--user="$me" --lower-case-table-names=1 --sql-mode=PIPES_AS_CONCAT,NO_BACKSLASH_ESCAPES,NO_ENGINE_SUBSTITUTION \
		--character-set-server=utf8mb4 --collation-server=utf8mb4_bin </dev/null >/dev/null 2>&1 &
	for i in $(seq 60); do up && break; sleep 1; done
	up || { tail -20 "$data/error.log"; echo "MariaDB did not start" >&2; exit 1; }
fi

[ "$1" = --reset ] && admin -e "drop database if exists mbank"
if [ -z "$(admin -N -e "show databases like 'mbank'")" ]; then
	admin -e "create database mbank character set utf8mb4 collate utf8mb4_bin;
		create user if not exists 'mbank'@'127.0.0.1' identified by 'mbank';
		create user if not exists 'mbank'@'localhost' identified by 'mbank';
		grant all on mbank.* to 'mbank'@'127.0.0.1', 'mbank'@'localhost';"
	admin mbank <"$db/schema.sql"
	admin mbank <"$db/data.sql"
	echo "mbank loaded on 127.0.0.1:3307"
else
	echo "mbank up on 127.0.0.1:3307"
fi
