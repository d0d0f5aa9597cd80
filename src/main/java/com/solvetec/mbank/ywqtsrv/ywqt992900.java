/*
 * Exports loan-query records to a text file named after the teller code and reports that file name
 * back. Null filters become empty strings and the date is reformatted, then matching rows are read
 * and each is added as one pipe-delimited line. The file is written under WORKDIR/udtfile only
 * after a check that its resolved path stays inside that folder, and put_file.sh is then started.
 * Failures return -1 with an empty FileName.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.util.FileUtil;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt992900db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ywqt992900 extends iywqtface
{
	public int execute(ywqtUpMsg up, ywqtDownMsg down)
	{
		
		String JYM       = "992900";
	    ywqt992900db ywqtdb = new ywqt992900db(conn);
	    ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
	    GlobalErr ge = new GlobalErr(conn);
	    
	    try
	    {
	        String jym          = up.getValueByKey("_jym", "交易码");
	        String userId       = up.getValueByKey("UserId");
	        String mobileNum 	= up.getValueByKey("MBNumber");
	        String sAccount 	= up.getValueByKey("Account");
	        String sTranDate    = up.getValueByKey("TranDate");
	        String gyh          = up.getValueByKey("gyh", "柜员号");
	        String jgm          = up.getValueByKey("_jgm", "机构码");
	        
	        //直连处理
	        pubfunc.checkJYM(jym, JYM);
	        
	        //如果查询条件为空，转化为空字符
	        if(userId == null)
	        {
	        	// Each null filter becomes "", so the query never gets null and the date step
	        	// below only formats a real value.
	        	userId = "";
	        }
	        if(mobileNum == null)
	        {
	        	mobileNum = "";
	        }
	         
	        if(sAccount == null)
	        {
	        	sAccount = "";
	        }
	       
	        if(sTranDate == null)
	        {
	        	sTranDate = "";
	        }
	        
	        if(!"".equals(sTranDate))
	        {
	        	sTranDate = pubfunc.getDateFormat1(sTranDate);
	        }
	        // The query uses user id, mobile number, account, date and the caller's org code. An
	        // empty result fails with 2054.
	        List list = ywqtdb.getLoanCheckAllMsg(userId,mobileNum,sAccount,sTranDate,jgm);//返回贷款查询记录
	        
	        if((list== null) || (list.size()==0))
	        {
	            throw new MBException(1, "2054", "", conn);
	        }
	        
	        String str = "";
	        
	        for(int i=0;i<list.size();i++)
	        {
	            CustomRow crLoanCheck = (CustomRow)list.get(i);
	            
	            String sUserId = crLoanCheck.getColValue("user_id").toString();
	            String sMbNum = crLoanCheck.getColValue("mb_num").toString();
	            
	            // Each row gives ten pipe-separated fields plus a trailing pipe, with fields
	            // three, four and seven left empty. For example, user U1, number M1, balance 100,
	            // date D, memo m and status 1 give "U1|M1|||100|D||m|1|\n". The memo passes
	            // through SystemUtilEncoding.getGBK.
	            str += sUserId
	            +"|"+sMbNum
	            +"|"+""
	            +"|"+""
	            +"|"+crLoanCheck.getColValue("balance").toString()
	            +"|"+crLoanCheck.getColValue("inq_date").toString()
	            +"|"+""
	            +"|"+SystemUtilEncoding.getGBK(crLoanCheck.getColValue("memo").toString())
	            +"|"+crLoanCheck.getColValue("status").toString()
	            +"|"+"\n";
	               
            }

      //将文件写入udtfile目录下
      String filePath = System.getProperty("WORKDIR") + File.separator + "udtfile" + File.separator;
      // The file name is built from the teller code gyh plus ".data", and only this name, not the
      // path, is returned in FileName.
      String filename = gyh + ".data";
      
      // A teller code such as "../x" resolves outside udtfile, so the call throws
      // IllegalArgumentException and ends in the generic 9001 handler before anything is written.
      if(!isInsideDir(new File(filePath), new File(filePath, filename)))
      {
          throw new IllegalArgumentException("invalid file name: " + filename);
      }
      
      FileUtil.writeFile(filePath+filename, str);
      //执行put_file.sh
      
      Runtime.getRuntime().exec("put_file.sh");
	            
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
	        down.setValue(ywqtCommand.RespMsg, "交易成功!"); 
	        down.setValue("FileName", filename); 
	        
	        return 0;
	    }
	    catch(MBException e)
	    {
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
	        down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
	        // FileName is set to "" on errors so the response always carries the field.
	        down.setValue("FileName", "");
	        return -1;
	    }
	    catch (Exception e)
	    {
	        LogUtil.log(e, e.getMessage(), "err");
	        down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
	        down.setValue(ywqtCommand.RespMsg, ge.getErrMsgByCode("9001"));
	        // The generic path also clears FileName and uses the GlobalErr text for 9001.
	        down.setValue("FileName", "");
	        return -1;
	    }
	}
	
	/**
	 * getCanonicalPath resolves ".." and symbolic links on both paths. The separator is appended
	 * so that a sibling such as udtfile2/a does not pass for udtfile. Throws IOException if a path
	 * cannot be resolved.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}
	/**
	 * Harness: sends empty filters with a sample teller and org code, then prints the code,
	 * message and file name.
	 */
	public static void main(String[] args)
	{
		ywqt992900 test = new ywqt992900();


		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		
		
		up.setValue("_jym", "992700"); //交易码
		up.setValue("UserId", ""); //客户ID
		up.setValue("TranDate", "");    //交易日期	
		up.setValue("MBNumber", "");    //手机号码		
	
		
		//下面为必传标识
		up.setValue("gyh", "kdm001");  //柜员号
		up.setValue("_jgm", "0117");  //机构号
	
		test.execute(up, down);	
	
		System.out.println(down.getValueByKey(ywqtCommand.RespCode));
		System.out.println(down.getValueByKey(ywqtCommand.RespMsg)); 
		System.out.println(down.getValueByKey("FileName")); 
	}
}
