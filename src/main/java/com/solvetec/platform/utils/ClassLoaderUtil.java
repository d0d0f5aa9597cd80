/*
 * Adds a jar to the system class loader at runtime by calling URLClassLoader.addURL through
 * reflection. That works only when the system loader is a URLClassLoader. With any other loader,
 * it just logs when the jar's name is missing from java.class.path.
 */
package com.solvetec.platform.utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 启动时把 WORKDIR/lib 下的jar加入类路径。
 */
public class ClassLoaderUtil {

	public static void addClassPath(File jar) {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		try {
			if (loader instanceof URLClassLoader) {
				Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				m.setAccessible(true);
				m.invoke(loader, jar.toURI().toURL());
			} else if (!System.getProperty("java.class.path").contains(jar.getName())) {
				// Java 9以后系统类加载器不能追加, lib须在启动命令的类路径上
				LogUtil.log("[" + jar.getPath() + "]不在类路径上", "infos");
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown, so startup carries on without the jar.
			LogUtil.log(e, "加入类路径[" + jar.getPath() + "]失败", "err");
		}
	}
}
