#!/bin/bash
# 替身: 日志清理脚本。autoRiZhiClear 运行 ../shell/logmove.sh(不等结果)。
# 把 logs/ 下修改时间早于 LOG_KEEP_DAYS 天(缺省 30)的日志文件移到 logs/old/。
root=$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)
mkdir -p "$root/logs/old" || exit 1
find "$root/logs" -maxdepth 1 -type f \( -name '*.log' -o -name '*.txt' \) -mtime +"${LOG_KEEP_DAYS:-30}" \
	-exec mv -t "$root/logs/old" {} +
