/*
 * Handles request 982000, which reads log files under WORKDIR in logs/T or logs/G, chosen by
 * logPlatform 1 or 2. Type 0 returns the error index file for a given yyyyMMdd date, or for today
 * when Date is "None", through selectLog. Type 1 builds an info file name from fileTitle and the
 * first 8 characters of PK, then uses returnDetailMsg to return the detail block that starts at
 * byte offset Start. Results go back in the ErrorMsg field, and any failure becomes the response
 * code and message with a return of -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/***
 * 
 * 日志处理
 */
public class ywqt982000 extends iywqtface{

	@Override
	public int execute(ywqtUpMsg up, ywqtDownMsg down) {
		String ErrorMsg = "";
		try{
			String _jym = up.getValueByKey("_jym","交易码");
			if(!_jym.equals("982000"))
			    throw new MBException(errNum,"上传交易码["+_jym+"]与本交易982000不匹配!");
			
			String PK = up.getValueByKey("PK");
			String Date = up.getValueByKey("Date");
			String logPlatform = up.getValueByKey("logPlatform","日志类型");
			String Type = up.getValueByKey("Type","操作方式");
			String start = up.getValueByKey("Start");
			String fileTitle = up.getValueByKey("fileTitle");
			// logPlatform is reused as the file name prefix, and later compared again to pick the
			// T or G directory.
			if("1".equals(logPlatform)){
				logPlatform = "T_";
			}else if("2".equals(logPlatform)){
				logPlatform = "G_";
			}else{
				throw new MBException(errNum,"需要日志的类型不正确");
			}
			if("0".equals(Type)){
				String fileName = "";
				if("None".equals(Date)){
					String currentDate = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),
							"yyyyMMdd");
					// For logPlatform 1 and Date "None", the name is T_ followed by today's
					// yyyyMMdd and _err_idx.txt.
					fileName = logPlatform+currentDate+"_err_idx"+".txt";
				}else{
					fileName = logPlatform+Date+"_err_idx"+".txt";
				}
				// Names containing / or \ are refused, so a Date or fileTitle value cannot point
				// the path outside the chosen log directory.
				if(fileName.contains("/") || fileName.contains("\\")){
					throw new MBException(errNum,"日志文件名不正确");
				}
				String filePath = "";
				String dir ="";
				if("T_".equals(logPlatform)){
					// WORKDIR is joined to "logs" with no separator, so the property value needs
					// its own trailing separator.
					filePath = System.getProperty("WORKDIR") + "logs"+File.separator+"T"+File.separator+fileName;
					dir = "T";
				}else if("G_".equals(logPlatform)){
					filePath = System.getProperty("WORKDIR") + "logs"+File.separator+"G"+File.separator+fileName;	
					dir = "G";
				}
				LogUtil.log("filePath="+filePath+"Dir="+dir,"infos");
				File file = new File(filePath);
				if(file.exists()){
				    // Only a RuntimeException becomes the query-failed message; an IOException
				    // from reading falls through to the generic catch.
				    try{
				    ErrorMsg = selectLog(filePath);
				    }catch(RuntimeException e){
				    	throw new MBException(errNum,"日志查询失败");
				    }
				    down.setValue(ywqtCommand.RespCode,"0");
				    down.setValue(ywqtCommand.RespMsg, "日志查询成功");
				    down.setValue("ErrorMsg", ErrorMsg);
				}else{
				    // Underscores in the name are shown as hyphens in the message.
				    throw new MBException(errNum,"日志文件["+fileName.replaceAll("_", "-")+"]不存在");
				}
			}else if("1".equals(Type)){
				// PK needs at least 8 characters; otherwise substring throws and the generic catch
				// reports it.
				String filePK = PK.substring(0, 8);
				String fileName = fileTitle+"_"+filePK+"_info"+".txt";
				if(fileName.contains("/") || fileName.contains("\\")){
					throw new MBException(errNum,"日志文件名不正确");
				}
				String filePath = "";
				if("T_".equals(logPlatform)){
					filePath = System.getProperty("WORKDIR") + "logs"+File.separator+"T"+File.separator+fileName;			
				}else if("G_".equals(logPlatform)){
					filePath = System.getProperty("WORKDIR") + "logs"+File.separator+"G"+File.separator+fileName;	
				}
				File file = new File(filePath);
				if(file.exists()){
					// Start must parse as a long byte offset; a bad value throws
					// NumberFormatException, which goes to the generic catch.
					ErrorMsg = returnDetailMsg(filePath,Long.parseLong(start),PK);
					
					down.setValue(ywqtCommand.RespCode,"0");
				    down.setValue(ywqtCommand.RespMsg, "读取详细日志成功");
				    down.setValue("ErrorMsg", ErrorMsg);
				}else{
				    throw new MBException(errNum,"日志文件["+fileName.replaceAll("_", "-")+"]不存在");
				}
			}else{
			    throw new MBException(errNum,"操作日志的方式不正确");
		    }	
		}catch (MBException e) {
			LogUtil.log(e, e.getRespMsg(), "err");
			down.setValue(ywqtCommand.RespCode, e.getRespCode()+"");
			down.setValue(ywqtCommand.RespMsg, e.getRespMsg());
			return -1;
		} catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			down.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
  		    down.setValue(ywqtCommand.RespMsg, e.getMessage());
			return -1;
		} 
		return 0;
	}


	/**
	 * 查询日志文件，超过300行时只返回最后的部分
	 * @param path
	 * @return
	 */
	public String selectLog(String path) throws Exception{
		 // The file is read twice as GB2312: first to count non-empty lines, then to build the
		 // result with each kept line prefixed by @ and with < and > swapped for 《 and 》.
		 StringBuffer returnStr = new StringBuffer();
		 InputStream is = null;
		 BufferedReader reader = null;
		 String line = "";
	    is = new FileInputStream(path);
	    reader =new BufferedReader(new InputStreamReader(is,"GB2312"));
	    line = reader.readLine();
	    int i = 0;
	    while(line != null){
	    	if(!"".equals(line)){
	    		i= i+1;
	    	}
	    	line = reader.readLine();
	    }
	    if(i>300){
	        reader =new BufferedReader(new InputStreamReader(new FileInputStream(path),"GB2312"));
	    	line = reader.readLine();
	    	while(line != null){
	    		i=i-1;
	    		if(!"".equals(line) && i<300){
	    		  line = line.replaceAll("<","《");
	    		  line = line.replaceAll(">","》");
		    	  returnStr.append("@"+line);
	    		}
		      line = reader.readLine();
		      }
	    }else{
	        reader =new BufferedReader(new InputStreamReader(new FileInputStream(path),"GB2312"));
	    	line = reader.readLine();
		     while(line != null){
		    	 if(!"".equals(line)){
		    	    line = line.replaceAll("<","《");
		    	    line = line.replaceAll(">","》");
		    	    returnStr.append("@"+line);
		    	 }
		     line = reader.readLine();
		     }
	    }
	     reader.close();
	     is.close();
	    return returnStr.toString();
	}
	
	/**
	 * 查询详细信息
	 *@return
	 *@throws Exception
	 */
	public synchronized String returnDetailMsg(String filePath,long seek,String PK) throws Exception{
		// Reads line by line from the given offset and joins the lines with |@|. It stops after
		// the line equal to [end]-[PK], which is included, or at end of file if that line never
		// appears.
		String detailMsg = "";
		RandomAccessFile raf = new RandomAccessFile(filePath,"r");
		try{
		raf.seek(seek);
	    String line = raf.readLine();
	       while(line != null){
	    	  // RandomAccessFile.readLine maps each byte to one char, so encoding back as
	    	  // ISO-8859-1 restores the bytes, which are then decoded as GB2312.
	    	  line = new String(line.getBytes("8859_1"),"GB2312");
	    	  if(line.equals("[end]-["+PK+"]")){
	    		  detailMsg = detailMsg+line+"|@|";
	    		  break;
	    	  }
	    	  detailMsg =  detailMsg+line+"|@|";
	    	  line = raf.readLine();            
	       }
		}finally{
			raf.close();
		}
	       // Angle brackets are swapped for 《 and 》 here, as in selectLog.
	       detailMsg = detailMsg.replaceAll("<","《");
	       detailMsg = detailMsg.replaceAll(">","》");
	      return detailMsg;
	}

	public static void main(String[] args) {
	}
}
