/*
 * Binds a connection through BaseDatabase and adds no queries of its own.
 */
package com.solvetec.mbank.ywqtsrv.ywqtsrvdb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;

/**
 * ywqt980500命令数据库函数集合
 */
public class ywqt980500db extends BaseDatabase{
	/**
	 * 初始化类
	 * @param myconn 数据库连接
	 */
	public ywqt980500db(Connection myconn) {
		super(myconn);
	}
}
