package com.solvetec.platform.utils;

/**
 * 中文(UCS-2)解码前调用; JVM自带UnicodeBigUnmarked字符集, 无需另做准备。
 */
public class Chinese {
}
