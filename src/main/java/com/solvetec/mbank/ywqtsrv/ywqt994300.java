/*
 * Records a notice-control entry for a file and its account date, following the same steps as
 * ywqt994200 but requiring transaction code 994300. The code and file name are checked through
 * ywqtPubFunc, and the entry is inserted with status "0" through insertNoticeCtl. The insert is
 * committed only after the success reply is set. Failures return -1 with the exception's code and
 * message, or with the 9001 reply for unexpected errors.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.utils.LogUtil;

import java.util.HashMap;

public class ywqt994300 extends iywqtface
{

	public ywqt994300()
	{

	}
	/**
	 * 执行的业务逻辑方法
	 */
	public int execute(ywqtUpMsg up,ywqtDownMsg down)
	{
		String  JYM	        	= "994300";						//交易码定义
		
		GlobalErr  		ge 			= new GlobalErr(conn);
        ywqtPubFunc 	pubfunc 	= new ywqtPubFunc(conn);
		
		try
		{
			/**1.前台传进来的参数*/
			String	sJym		= up.getValueByKey("_jym", 		"交易码");			//交易码
			String	sAcctDate	= up.getValueByKey("AcctDate", 	"对账日期");			//对账日期
			String	sFileName	= up.getValueByKey("FileName", 	"文件名");			//文件名
			
			/**2.当前检查的JYM必须和传入的一致，否则为不一致*/
	        pubfunc.checkJYM(sJym, JYM);
	        
	        /**3.校验FileName*/
			pubfunc.checkFileNameIsTrue(sFileName);
			
			/**4.交易逻辑*/
			HashMap hmNoticeCtl = new HashMap();
			hmNoticeCtl.put("jym", 		sJym);
			hmNoticeCtl.put("filename", sFileName);
			// The date goes in as sent, with no format check or conversion in this class.
			hmNoticeCtl.put("date", 	sAcctDate);
			hmNoticeCtl.put("status", 	"0");
			pubfunc.insertNoticeCtl(hmNoticeCtl);
			
			/**5.成功返回前台*/
            /**5.1返回前台*/
            down.setValue(ywqtCommand.RespCode,  ywqtCommand.RespCode_succ);
			// Because the reply is set first, a failing commit falls into the generic catch, which
			// rewrites code and message.
			down.setValue(ywqtCommand.RespMsg,   "交易成功");
			/**6.正常返回*/
			conn.commit();
			return 0;
		}
		catch (MBException e)
		{
			LogUtil.log(e, e.getMessage(), "err");
			/**失败返回前台*/
			down.setValue(ywqtCommand.RespCode, String.valueOf(e.getRespCode()));
			down.setValue(ywqtCommand.RespMsg,  e.getRespMsg());
			// The pending insert is neither committed nor rolled back on this path; conn keeps it.
			return -1;
		}
		catch (Exception e)
		{
			LogUtil.log(e, e.getMessage(), "err");
			/**失败返回前台*/
			down.setValue(ywqtCommand.RespCode,  ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,   ge.getErrMsgByCode("9001"));
			
			return -1;
		}
	}

	/**
	 * Runs one sample request. Only _jym, AcctDate and FileName affect execute; gyh and _jgm are
	 * unused here.
	 */
	public static void main(String[] args)
	{
		ywqt994300 	test 	= new ywqt994300();
		ywqtDownMsg  down 	= new ywqtDownMsg();
		ywqtUpMsg    up 	= new ywqtUpMsg();

		up.setValue("_jym",			"994300");
		up.setValue("gyh",			"0001");
		up.setValue("_jgm",			"0117");
		up.setValue("AcctDate",		"2009-06-18");
		up.setValue("FileName",		"loan01.data");
		test.execute(up,down);
		
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
	}

}
