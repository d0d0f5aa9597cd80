/*
 * Base for front-end services: each instance takes a database connection from DBConnection when it
 * is created. A subclass implements execute to read a ywqtUpMsg and fill a ywqtDownMsg. The caller
 * drives the transaction through setAutoCommit, commit and rollback, then calls close.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.utils.LogUtil;

import java.sql.Connection;

/**
 * 业务前台接口.
 */
public abstract class iywqtface{

  /**
   * 错误码(0成功，非0有错误 ).
   */
  int errNum = Integer.parseInt(ywqtCommand.RespCode_fail);
  /**
   * 数据库连接.
   */
  Connection conn = DBConnection.getConnection();

  
  /**
   * 设置自动提交.
   * @param flag
   * @throws Exception  
   */
  public void setAutoCommit(boolean flag) throws Exception{
    conn.setAutoCommit(flag);
  }

  /**
   * 提交内存库.
   * @throws Exception  
   */
  public void commit() throws Exception{
    conn.commit();
  }

  /**
   * 回滚内存库.
   * @throws Exception  
   */
  public void rollback() throws Exception{
    conn.rollback();
  }

  /**
   * 关闭内存库.
   */
  public void close(){
    try{
      // Once closed, conn is null, so any later commit, rollback or setAutoCommit throws
      // NullPointerException; a failed close is only logged.
      DBConnection.closeConnection(conn);
      conn = null;
    }catch(Exception e){
      LogUtil.logError(e, e.getMessage(), "err");
    }
  }

  /**
   * 抽象执行方法
   * @param up
   * @param down
   * @return 执行结果
   */
  public abstract int execute(ywqtUpMsg up,ywqtDownMsg down);
}
