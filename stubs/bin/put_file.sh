#!/bin/bash
# 替身: 行内文件传输(FTS)的发送脚本。ywqt992900/993800 写好 udtfile/<柜员号>.data 后运行 put_file.sh(不带参数, 不等结果)。
# 把 udtfile/ 下的文件(或参数给出的文件)复制到 files/outbox/, 即送到了银行; 记到 logs/fts.log。
root=$(cd "$(dirname "$0")/../.." && pwd)
outbox=$root/files/outbox
mkdir -p "$outbox" "$root/logs" || exit 1
[ $# -eq 0 ] && set -- "$root"/udtfile/*
rc=0
for f in "$@"; do
	[ -f "$f" ] || continue
	if cp -p "$f" "$outbox/"; then
		echo "$(date '+%Y-%m-%d %H:%M:%S') put_file $f -> $outbox/" >>"$root/logs/fts.log"
	else
		rc=1
	fi
done
exit $rc
