/*
 * Registers a notice-control entry for a file. If the transaction code and file name pass the
 * ywqtPubFunc checks, a row holding jym, filename, an empty date and status "0" is inserted
 * through insertNoticeCtl and committed. On failure execute returns -1 with the exception's code
 * and message, or with the 9001 reply for unexpected errors.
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

/**
 * 交易名称：通知队列控制
 * 交易代码：994100
 */
public class ywqt994100 extends iywqtface
{

	public ywqt994100()
	{

	}
	/**
	 * 执行的业务逻辑方法
	 */
	public int execute(ywqtUpMsg up,ywqtDownMsg down)
	{
		String  JYM	        	= "994100";						//交易码定义
		
        ywqtPubFunc pubfunc 	= new ywqtPubFunc(conn);
        GlobalErr 	ge 			= new GlobalErr(conn);
		
		try
		{
			/**1.前台传进来的参数*/
			String	jym			= up.getValueByKey("_jym", 		"交易码");			//交易码
			// The name is stored only after checkFileNameIsTrue accepts it.
			String	sFileName	= up.getValueByKey("FileName", 	"文件名");			//文件名
			
			/**2.当前检查的JYM必须和传入的一致，否则为不一致*/
	        pubfunc.checkJYM(jym, JYM);
	        
	        /**3.校验FileName*/
			pubfunc.checkFileNameIsTrue(sFileName);
			
			/**4.交易逻辑*/
			HashMap hmNoticeCtl = new HashMap();
			hmNoticeCtl.put("jym", 		jym);
			hmNoticeCtl.put("filename", sFileName);
			// Unlike ywqt994200 and ywqt994300, this entry carries no date. Every new entry starts
			// with status "0".
			hmNoticeCtl.put("date", 	"");
			hmNoticeCtl.put("status", 	"0");
			pubfunc.insertNoticeCtl(hmNoticeCtl);
			
			/**5.成功返回前台*/
            /**5.1返回前台*/
            down.setValue(ywqtCommand.RespCode,  ywqtCommand.RespCode_succ);
			// The reply is set before commit. If commit throws, the generic catch overwrites it
			// with the failure code.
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
			
			// No rollback happens here, so a failed insert is left uncommitted on conn.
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

	public static void main(String[] args)
	{
		ywqt994100 	test 	= new ywqt994100();
		ywqtDownMsg  down 	= new ywqtDownMsg();
		ywqtUpMsg    up 	= new ywqtUpMsg();
		
		up.setValue("_jym",		"994100");
		up.setValue("gyh",		"0001");
		up.setValue("_jgm",		"0117");
		up.setValue("FileName",	"notice.data");
		test.execute(up,down);
		
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
	}
}
