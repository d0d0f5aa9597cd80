#!/bin/bash
# 替身: 进程监控脚本。ywqt980200 运行 process.sh, 返回码 0 后读 logs/O/process.log 返回给管理台。
# 把程序(froadmain)的进程写到 logs/O/process.log。
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$root/logs/O" || exit 1
{
	echo "$(date '+%Y-%m-%d %H:%M:%S') 手机银行前置进程:"
	ps -eo pid,etime,args | awk 'NR == 1 || (/froadmain/ && !/awk/)'
} >"$root/logs/O/process.log"
