/*
 * Returns the functions a branch offers. After checking the transaction code, it reads the
 * branch's function count and rows of type 1 through ywqtPubFunc, then lists each code with its
 * name, followed by a fixed entry 2000. RecNum is therefore one more than the count: 3 branch
 * functions give RecNum "4" and four LIST entries. An error returns RecNum "0" and -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 获取交易列表
 *
 */
public class ywqt990101 extends iywqtface{

	@Override
	public int execute(ywqtUpMsg up,ywqtDownMsg down)
	{
		String JYM = "990101";
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		GlobalErr ge = new GlobalErr(conn);
		
		int funcNum = 0;
		
		List listFunc = new ArrayList();
		
		try
		{
			String _jym = up.getValueByKey("_jym", "交易码");
			String _jgm = up.getValueByKey("_jgm", "机构码");
			
			pubfunc.checkJYM(_jym, JYM);
			
			// The loop below walks listFunc by this count, not by the list's size.
			funcNum = pubfunc.getFuncTypeCnt(_jgm,1);
			listFunc = pubfunc.getFuncTypeInfo(_jgm,1);
			
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg,"交易成功");
			down.setValue("RecNum",funcNum+1+"");
			Vector vectorDown = new Vector();
			for(int i=0;i<funcNum;i++)
			{
				CustomRow crFuncType = (CustomRow) listFunc.get(i);
				subNode snDown = new subNode();
				snDown.setString("FuncCode",crFuncType.getColValue("tran_code").toString());
				// Appending through StringBuilder turns a null cnname into the text "null" before
				// GBK conversion, instead of throwing.
				snDown.setString("FuncName",SystemUtilEncoding.getGBK(new StringBuilder().append((Object)crFuncType.getColValue("cnname")).toString()));
				vectorDown.add(snDown);
				snDown = null;
			}
			//短信码是写死的常量
			subNode snDown = new subNode();
			snDown.setString("FuncCode","2000");
			snDown.setString("FuncName","短信通知");
			vectorDown.add(snDown);
			down.setVector("LIST", vectorDown);
		}
		catch(MBException e)
		{
			LogUtil.log(e, e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg,e.getRespMsg());
			down.setValue("RecNum","0");
			return -1;
		}
		catch(Exception e)
		{
			LogUtil.log(e, e.getMessage(),"err");
			down.setValue(ywqtCommand.RespCode,ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,ge.getErrMsgByCode("9001"));
			down.setValue("RecNum","0");
			return -1;
		}
		return 0;
	}
	
	/**
	 * Runs execute once for a sample branch with auto-commit off and prints the response, without
	 * committing.
	 */
	public static void main(String[] args)
	{
		ywqt990101 test = new ywqt990101();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","990101");			//交易码
		up.setValue("gyh","0001");					//柜员号
		up.setValue("_jgm","32018899");			//机构码
		
			try 
			{
				test.conn.setAutoCommit(false);
				test.execute(up, down);
				System.out.println(down.toString());
			} 
			
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
	}
}
