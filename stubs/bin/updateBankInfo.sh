#!/bin/bash
# 替身: 更新行名行号对照表的脚本。autoUpdateBankInfo 运行 "updateBankInfo.sh <project.updateFileName>", 返回码 0 为成功。
# 文件每行 "联行号|行名|CCPC代码|CCPC号" (cnapsno|banknm|ccpcid|ccpcno, UTF-8), 整表替换 fpmbankinf;
# 文件不存在或有一行不是4段时不动表, 返回 1。数据库取自 config/SystemConfig.xml 的 DataSource。
root=$(cd "$(dirname "$0")/../.." && pwd)
file=$1
[ -f "$file" ] || { echo "文件[$file]不存在" >&2; exit 1; }
val() { sed -n "s:.*<$1>\(.*\)</$1>.*:\1:p" "$root/config/SystemConfig.xml" | head -1; }
url=$(val url)
hostport=${url#*//}; hostport=${hostport%%/*}
db=${url##*/}; db=${db%%\?*}
sql=$(awk -F'|' '
	function q(s) { gsub(/\r/, "", s); gsub(/\\/, "\\\\", s); gsub(/\047/, "\047\047", s); return "\047" s "\047" }
	NF == 0 { next }
	NF != 4 { print "第" NR "行不是4段" > "/dev/stderr"; bad = 1; exit }
	{ print "insert into fpmbankinf (cnapsno, banknm, ccpcid, ccpcno) values (" q($1) ", " q($2) ", " q($3) ", " q($4) ");" }
	END { if (bad) exit 1 }' "$file") || exit 1
printf 'start transaction;\ndelete from fpmbankinf;\n%s\ncommit;\n' "$sql" |
	mariadb --no-defaults -h "${hostport%:*}" -P "${hostport#*:}" -u "$(val user)" -p"$(val password)" \
		--default-character-set=utf8mb4 "$db"
