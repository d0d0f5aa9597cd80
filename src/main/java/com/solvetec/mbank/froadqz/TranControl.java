/*
 * Uses table FUSER_TRANS_RECORD as a per-mobile lock so that one number runs only one SMS
 * transaction at a time. checkIsSame claims the row before a transaction and updateUserBus deletes
 * it afterwards; a claim older than userTimeOut minutes may be taken over. Each claim records this
 * host's IP, computed once when the class loads, and the thread name, which are logged when a
 * second request is refused.
 */
package com.solvetec.mbank.froadqz;

import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;

public class TranControl{
	private static String localIP = "";
	/**
	 * Minutes as text, parsed on each check: "5" gives 5*60*1000 = 300000 ms.
	 */
	private static String userTimeOut = "5";
	
	static {
		// Set once on class load; stays "" if no address could be found.
		localIP = new TranControl().getLocalIP();
	}
	
	/**
	 * 检查该客户号是否正在进行短信交易
	 * @param moblie
	 * @return 已经有该客户号进行短信交易返回-2,可以交易返回1,登记失败返回-1,出现异常返回0
	 */
	public int checkIsSame(String moblie) {
		// Stays 0 if getting or configuring the connection throws before checkUserIsBus returns.
		int i = 0;
		Connection conn = null;
		try {			
			conn = DBConnection.getConnection();
			// Manual commit lets checkUserIsBus commit its insert before checking for a competing
			// row.
			conn.setAutoCommit(false);
			i = this.checkUserIsBus(moblie,conn);
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
		} finally {
			try {
				DBConnection.closeConnection(conn); 
				conn = null;
			} catch (Exception e) {
				LogUtil.log(e, e.getMessage(), "err");
				conn = null;
			}
		}
		return i;
	}
	
	//当客户号有重复进行短信交易的时候返回-2，当客户号可以进行交易返回1，登记失败返回-1，异常返回0
	public int checkUserIsBus(String mobile,Connection conn) throws Exception{
		try {
			String sql = " SELECT OPT_TIME,DEMO1,DEMO2 FROM FUSER_TRANS_RECORD WHERE MB_NUM = ? ";
			String []arr = {mobile};
			CustomRow row = com.solvetec.platform.database.jdbc.JBaseDao.executeQueryByPK(sql, arr, conn);
			// No row means no transaction holds this mobile, so try to claim it.
			if(null == row) {
				
				String pk1 = UuidGenerator.generate();
				String date = CalendarUtil.formatDateByFormat(new Date(),"yyyyMMddHHmmssSSS");
				sql = " INSERT INTO FUSER_TRANS_RECORD(PK1,MB_NUM,STATUS,OPT_TIME,DEMO1,DEMO2) VALUES (?,?,?,?,?,?) ";
				String []temp = {pk1,mobile,"1",date,TranControl.localIP,Thread.currentThread().getName()};
				int i = -1;
				try {
					i = com.solvetec.platform.database.jdbc.JBaseDao.executeUpdate(sql, temp, conn);
					// Committed before the check so the new row is visible to other sessions doing
					// the same check.
					conn.commit();
					if(i==1){
						// Two callers may both have seen no row and inserted; each looks for a row
						// with another PK and, if found, deletes its own and returns -2.
						sql = " SELECT PK1 FROM FUSER_TRANS_RECORD WHERE MB_NUM = ? AND PK1 <> ? ";
						String []chk = {mobile,pk1};
						if(null != com.solvetec.platform.database.jdbc.JBaseDao.executeQueryByPK(sql, chk, conn)) {
							sql = " DELETE FROM FUSER_TRANS_RECORD WHERE PK1 = ? ";
							String []del = {pk1};
							com.solvetec.platform.database.jdbc.JBaseDao.executeSql(sql, del, conn);
							conn.commit();
							i=-2;
						}else{
							i=1;
						}
					}else{
						i=-1;
					}
				}catch(Exception ex) {
					// Any failure while inserting or checking reports -1 rather than 0.
					i=-1;
				}
				return i;
			}else {
				//当数据库有值的时候
				String date = (String)row.getColValue("OPT_TIME");
				long recTime = CalendarUtil.getDate(date,"yyyyMMddHHmmssSSS");
				long diffTime = System.currentTimeMillis() - recTime;
				//超过一定的时间(5分钟)，则重置当前的操作时间，并返回1
				if(diffTime > Integer.parseInt(TranControl.userTimeOut)*60*1000){
					// The update matches on the old OPT_TIME, so when two callers take over the
					// same stale row only the first changes it; the other gets false and -2.
					return this.updateUserBusForTimeOut(mobile, date, conn) ? 1 : -2;
				}else{
					StringBuffer sb = new StringBuffer();
					sb.append("客户号:").append(mobile).append(" ");
					sb.append("处理时间:").append(row.getColValue("OPT_TIME")).append(" ");
					sb.append("处理服务名:").append(row.getColValue("DEMO1")).append(" ");
					sb.append("处理线程名:").append(row.getColValue("DEMO2")).append(" ");
					
					LogUtil.log(sb.toString());
					
					return -2;
				}
			}
		}catch(Exception ex) {
			LogUtil.log(ex, ex.getMessage(), "err");
			// Errors in this method are logged and returned as 0 instead of being thrown.
			return 0;
		}
	}
	
	/**
	 * 超时更新
	 * @param mobile
	 * @param conn
	 * @throws Exception
	 */
	public boolean updateUserBusForTimeOut(String mobile,String optTime,Connection conn) throws Exception{
		int n = 0;
		try {
			
			String date = CalendarUtil.formatDateByFormat(new Date(),"yyyyMMddHHmmssSSS");
			String sql = "UPDATE FUSER_TRANS_RECORD SET OPT_TIME = ? WHERE MB_NUM = ? AND OPT_TIME = ? ";
			String[] arr = {date,mobile,optTime}; 
			n = com.solvetec.platform.database.jdbc.JBaseDao.executeUpdate(sql, arr, conn);	
			
			conn.commit();
		} catch (Exception ex) {
			LogUtil.log(ex, ex.getMessage(), "err");
			
		}
		// False both when no row still carried optTime and when the update failed.
		return n > 0;
	}
	
	/**
	 * 交易完成后，删除该手机号的交易记录。
	 * 
	 * @param mobile 手机号
	 */
	public void updateUserBus(String mobile) {
		Connection conn = null;
		try {			
			conn = DBConnection.getConnection();
			
			conn.setAutoCommit(false);
			
			// Removes every row for the mobile, whichever host or thread claimed it.
			String sql = " DELETE FROM FUSER_TRANS_RECORD WHERE MB_NUM = ? ";
			String []arr = {mobile};
			com.solvetec.platform.database.jdbc.JBaseDao.executeSql(sql, arr,conn);	
			
			conn.commit();
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
		} finally {
			try {
				DBConnection.closeConnection(conn); 
				conn = null;
			} catch (Exception e) {
				LogUtil.log(e, e.getMessage(), "err");
				conn = null;
			}
		}
	}
	/**
	 * 获取本机的IP地址
	 * @return String
	 */
	public String getLocalIP() {
		String sIP = "";
		InetAddress ip = null;
		// 获取操作系统名称
		try {
			String osName = System.getProperty("os.name");
			// Windows uses the resolved local host; other systems scan interfaces for the first
			// site-local, non-loopback address without ':' (IPv4 text form).
			if (osName.toLowerCase().indexOf("windows") > -1) {
				ip = (InetAddress) InetAddress.getLocalHost();
			} else {
				// 如果是非Windows操作系统
				boolean bFindIP = false;
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface
						.getNetworkInterfaces();
				while (netInterfaces.hasMoreElements()) {
					if (bFindIP) {
						break;
					}
					NetworkInterface ni = (NetworkInterface) netInterfaces
							.nextElement();
					// 遍历所有ip
					Enumeration<InetAddress> ips = ni.getInetAddresses();
					while (ips.hasMoreElements()) {
						ip = (InetAddress) ips.nextElement();
						if (ip.isSiteLocalAddress() && !ip.isLoopbackAddress()
								&& // 127.开头的都是lookback地址
								ip.getHostAddress().indexOf(":") == -1) {
							bFindIP = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
		}
		// If no address matched, ip still holds the last one scanned, so that address is returned;
		// "" only when ip stayed null.
		if (null != ip) {
			sIP = ip.getHostAddress();
		}
		return sIP;
	}
}
