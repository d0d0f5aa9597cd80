#!/bin/bash
# 替身: 银行服务器上的数据库备份脚本。ywqt980100 按名字运行 fbackup.sh, 返回码 0 为成功。
# 把程序的数据库(config/SystemConfig.xml 的 DataSource)的表与数据导出到 backup/<库名>_yyyyMMddHHmmss.sql
# (用户 mbank 无权导出存储过程, GET_SN_SEQUENCE 见 db/schema.sql)。
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
val() { sed -n "s:.*<$1>\(.*\)</$1>.*:\1:p" "$root/config/SystemConfig.xml" | head -1; }
url=$(val url)                                  # jdbc:mariadb://127.0.0.1:3307/mbank
hostport=${url#*//}; hostport=${hostport%%/*}
db=${url##*/}; db=${db%%\?*}
mkdir -p "$root/backup"
out=$root/backup/${db}_$(date +%Y%m%d%H%M%S).sql
trap 'rm -f "$out.tmp"' EXIT
mariadb-dump --no-defaults -h "${hostport%:*}" -P "${hostport#*:}" -u "$(val user)" -p"$(val password)" \
	--single-transaction "$db" >"$out.tmp"
mv "$out.tmp" "$out"
echo "$out"
