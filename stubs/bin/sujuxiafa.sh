#!/bin/bash
# 替身: 数据下发脚本。autoSujuxiafa 运行 sujuxiafa.sh(不带参数, 不等结果)。
# 把程序送往银行的数据文件(udtfile/ 与 files/plsend/ 下的文件)经 put_file.sh 送到 files/outbox/。
root=$(cd "$(dirname "$0")/../.." && pwd)
shopt -s nullglob
files=("$root"/udtfile/* "$root"/files/plsend/*)
[ ${#files[@]} -eq 0 ] && exit 0
exec "$(dirname "$0")/put_file.sh" "${files[@]}"
