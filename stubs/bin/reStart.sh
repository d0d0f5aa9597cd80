#!/bin/bash
# 替身: 系统重启脚本。ywqt980400 运行 reStart.sh 并等它结束, 返回码 0 为成功。
# 监听端口上的须是 froadmain start 进程, 否则不动它、返回 1;
# 用 froadmain 停止程序(config 的 project.cmd.stopsh), 等监听端口关闭、心跳线程退出,
# 再在后台启动(project.cmd.startsh, 输出到 logs/reStart.log), 等监听端口打开。
root=$(cd "$(dirname "$0")/../.." && pwd)
cd "$root" || exit 1
set -f                                          # 命令里的 lib/* 交给 java 展开
val() { sed -n "s:.*<$1>\(.*\)</$1>.*:\1:p" config/SystemConfig.xml | head -1; }
ports=$(grep -o 'action="listen" port="[0-9]*"' config/SystemConfig.xml | grep -o '[0-9]*')
open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_ports() {                                  # wait_ports up|down 秒数
	for i in $(seq "$2"); do
		n=0
		for p in $ports; do open "$p" && n=$((n + 1)); done
		[ "$1" = up ] && [ "$n" -eq "$(echo $ports | wc -w)" ] && return 0
		[ "$1" = down ] && [ "$n" -eq 0 ] && return 0
		sleep 1
	done
	return 1
}
mkdir -p logs
# 只重启在监听端口上的 froadmain start 进程(测试里程序在测试的 JVM 中运行, 不能停掉)
port=$(echo $ports | cut -d' ' -f1)
pid=$(ss -ltnpH "sport = :$port" | grep -o 'pid=[0-9]*' | head -1)
if ! tr '\0' ' ' <"/proc/${pid#pid=}/cmdline" 2>/dev/null | grep -q 'froadmain start'; then
	echo "$(date '+%Y-%m-%d %H:%M:%S') 端口 $port 上的不是 froadmain start 进程, 不重启" >>logs/reStart.log
	exit 1
fi
echo "$(date '+%Y-%m-%d %H:%M:%S') 重启" >>logs/reStart.log
$(val stopsh) >>logs/reStart.log 2>&1 || exit 1
wait_ports down 30 || exit 1
sleep 6                                         # 心跳线程每5秒看一次运行状态
nohup $(val startsh) >>logs/reStart.log 2>&1 </dev/null &
wait_ports up 60
