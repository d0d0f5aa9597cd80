/*
 * Exports inquiry records (user, mobile number, account, date, message, status) to a text file and
 * returns the file name to the client. execute turns absent filters into empty strings and queries
 * the rows through ywqt993800db. It adds each row's account name and joins the rows into
 * pipe-separated lines. The text is written as udtfile/<gyh>.data under WORKDIR, then put_file.sh
 * is started. Nothing is committed.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.FileUtil;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt993800db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.util.List;

public class ywqt993800 extends iywqtface
{

	public ywqt993800()
	{

	}
	/**
	 * 执行的业务逻辑方法
	 */
	public int execute(ywqtUpMsg up,ywqtDownMsg down)
	{
		String  JYM	        	= "993800";						//交易码定义
		
		ywqt993800db   ywqtdb 	= new ywqt993800db(conn);
        ywqtPubFunc pubfunc 	= new ywqtPubFunc(conn);
        GlobalErr 	ge 			= new GlobalErr(conn);
		
		try
		{
			String	jym			= up.getValueByKey("_jym", "交易码");
			String	userId		= up.getValueByKey("UserId");
			String 	mobileNum	= up.getValueByKey("MBNumber");
			String 	sAccount	= up.getValueByKey("Account");
			String	sTranDate	= up.getValueByKey("TranDate");
			String	gyh			= up.getValueByKey("gyh", "柜员号");
			String	jgm			= up.getValueByKey("_jgm", "机构码");
			
	        /**2.检查交易码是否一致*/
	        pubfunc.checkJYM(jym, JYM);
			
			/**3.交易逻辑*/
			if (userId == null)
			{
				// A missing filter becomes "", so the query never gets null for these four values.
				userId	= "";
			}
			if (mobileNum == null)
			{
				mobileNum	= "";
			}
			if (sAccount == null)
			{
				sAccount	= "";
			}
			if(sTranDate == null)
			{
				sTranDate	= "";
			}
			if (!"".equals(sTranDate))
			{
				// Only a non-empty date goes through getDateFormat1; an empty TranDate reaches the
				// query as "".
				sTranDate	= pubfunc.getDateFormat1(sTranDate);
			}
			List list		= ywqtdb.getInqBalanceAllMsg(userId, mobileNum, sAccount, sTranDate, jgm);
			if(list == null ||list.size() == 0)
			{
				// No matching rows gives error 2054, and no file is written.
				throw new MBException(1, "2054", "",conn);
			}
			String sUserId		= "";
			String sMbNum		= "";
			String account		= "";
			String accountName	= "";
			String str 			= "";
			for(int i =0;i <list.size(); i++)
			{
				CustomRow crInqBalance = (CustomRow)list.get(i);
				sUserId				= crInqBalance.getColValue("user_id").toString();
				sMbNum				= crInqBalance.getColValue("mb_num").toString();
				account				= crInqBalance.getColValue("account").toString();
				accountName			= ywqtdb.getAccountName(sUserId,sMbNum,account);
				
				// Each row becomes one line of seven fields, each followed by "|", e.g.
				// U|M|A|N|D|msg|S|\n. The account name comes from a lookup per row, and inq_msg is
				// passed through getGBK.
				str += sUserId + "|"
						+ sMbNum + "|"
						+ account + "|"
						+ accountName + "|"
						+ crInqBalance.getColValue("inq_date").toString() + "|"
						+ SystemUtilEncoding.getGBK(crInqBalance.getColValue("inq_msg").toString()) + "|"
						+ crInqBalance.getColValue("status").toString() + "|" + "\n";
			}
			
			//写文件
			String filePath = System.getProperty("WORKDIR")+File.separator + "udtfile"+File.separator;
			String filename = gyh + ".data";
			// Both paths are made canonical so ".." segments in gyh resolve first. gyh "../x"
			// lands outside udtfile, fails the prefix test and raises 9001.
			String baseDir = new File(filePath).getCanonicalPath();
			String outPath = new File(filePath, filename).getCanonicalPath();
			if (!outPath.startsWith(baseDir + File.separator))
			{
				throw new MBException(1, "9001", "", conn);
			}
			FileUtil.writeFile(filePath+filename, str);
			
			//调用put_file.sh脚本
			Runtime.getRuntime().exec("put_file.sh");
			
			/**4.成功返回前台*/
            /**4.1返回前台*/
            down.setValue(ywqtCommand.RespCode,  		ywqtCommand.RespCode_succ);
			down.setValue(ywqtCommand.RespMsg,   		"交易成功!");
			// Only the bare name is returned. The script started above is not waited on, so this
			// success reply does not reflect its result.
			down.setValue("FileName",			filename);
			return 0;
		}
		
		catch (MBException e)
		{
			LogUtil.log(e, e.getMessage(), "err");
			/**失败返回前台*/
			down.setValue(ywqtCommand.RespCode, String.valueOf(e.getRespCode()));
			// Business errors keep their own code but always show the 9001 message. Unexpected
			// errors below show the raw exception text.
			down.setValue(ywqtCommand.RespMsg,  ge.getErrMsgByCode("9001"));
			down.setValue("FileName",			"");
			return -1;
		}

		catch (Exception e)
		{
			LogUtil.log(e, e.getMessage(), "err");
			/**失败返回前台*/
			down.setValue(ywqtCommand.RespCode,  ywqtCommand.RespCode_fail);
			down.setValue(ywqtCommand.RespMsg,   e.getMessage());
			down.setValue("FileName",			"");
			return -1;
		}
	}

	public static void main(String[] args)
	{
		ywqt993800 	test 	= new ywqt993800();
		ywqtDownMsg  down 	= new ywqtDownMsg();
		ywqtUpMsg    up 	= new ywqtUpMsg();

		up.setValue("_jym",			"993800");
		up.setValue("UserId",		"");
		up.setValue("OperDate",		"");
		up.setValue("MBNumber",		"");
		up.setValue("gyh",			"kdm001");
		up.setValue("_jgm",			"0117");



		test.execute(up,down);

		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg));
		System.out.println(down.getValueByKey("FileName"));
	}

}
