/*
 * Writes a file of encrypted card keys for transaction 980500, one line per card number from
 * beginnum to endnum inclusive. For each card it decrypts the stored ProtectKey and MACKey system
 * parameters with a key derived from gene, builds and encrypts the card key through CardSecurity,
 * computes a MAC part over card number, version 01 and key, and writes these four fields separated
 * by spaces. The card number is carried as an 8-character string and incremented at the end of
 * each pass. Any exception ends in -1 with the failure fields set.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.ywqtCommand;
import com.solvetec.mbank.smsSecurity.CardSecurity;
import com.solvetec.mbank.ywqtfunc.ywqtDownMsg;
import com.solvetec.mbank.ywqtfunc.ywqtUpMsg;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqt980500db;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
功 能 号：980500
功能说明：生成卡片密钥文件
 */
public class ywqt980500 extends iywqtface{

	public ywqt980500() {
	}


	public int execute(ywqtUpMsg vUpMsg, ywqtDownMsg vDownMsg) {
			
		// 新建数据库操作对象
		ywqt980500db db = new ywqt980500db(conn);
		
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		
			
		// 定义变量
		String  _jym;	// 交易码
		String beginnum;//开始卡号
		String endnum;  //结束卡号
		String gene;    //因子数
		boolean flag = false;
		try {
			// 取出上报值
			_jym = vUpMsg.getValueByKey("_jym", "交易码");
			beginnum = vUpMsg.getValueByKey("beginnum", "开始卡号");
			endnum = vUpMsg.getValueByKey("endnum", "结束卡号");
			gene = vUpMsg.getValueByKey("gene", "因子数");

			
			// Inclusive count, e.g. 99990001 to 99990003 gives 3; if endnum is below beginnum the
			// count is 0 or less, the loop never runs, checkJYM is never called and an empty file
			// is reported as success.
			int cardnum = Integer.parseInt(endnum) + 1 - Integer.parseInt(beginnum);
			System.out.println("=============cardnum==========" + cardnum);
			String strCradnum = "";
			// 新建文件				
			File f = new File(System.getProperty("WORKDIR") + File.separator + "CardKeyFile" 
							  + File.separator + CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyyMMdd") 
							  + "-" + beginnum + "~" + endnum + ".out");
			System.out.println("=================" + f);
		
			// createNewFile needs the WORKDIR/CardKeyFile directory to exist; otherwise it throws
			// IOException and the generic failure path runs.
			if(!f.exists()) {				
				f.createNewFile();			
			}	
				
			// FileWriter without append truncates, so running the same range twice on the same day
			// replaces the earlier file.
			PrintWriter pw = new PrintWriter(new FileWriter(f));
			
			
			for (int i=0; i<cardnum; i++){	
				pubfunc.checkJYM(_jym, "980500");
			
				Global g = new Global(db.getConnection());
				// Declared inside the loop and reassigned with decrypted values below, so each
				// card starts again from the stored parameter values.
				String protectkey = g.getSysParaByString("ProtectKey").trim();
				String mackey = g.getSysParaByString("MACKey").trim();
				
				if (i == 0){
					// Integer.parseInt drops any leading zeros before LeftFill pads to width 8
					// with 0; a non-numeric value or one beyond int range throws
					// NumberFormatException.
					strCradnum = Tools.LeftFill(String.valueOf((Integer.parseInt(beginnum))), 8, "0");
				}
				
				System.out.println("==========cradnum===========" + strCradnum);

				CardSecurity card = new CardSecurity();
				String genekey = card.encryptForDesc(gene, "1122334455667788");//===密文分散因子
				System.out.println("==========密文分散因子genekey==========" + genekey);

				protectkey = card.dencryptForCbc(genekey, protectkey);//===明文保护密钥
				System.out.println("==========明文保护密钥protectkey==========");
				
				mackey = card.dencryptForCbc(genekey, mackey);
				System.out.println("==========明文mac密钥mackey==========");

				//==========卡片密钥明文
				String usercontent = Tools.rigntFill("10" + card.getUserKDC(strCradnum) + "8000000000", 48, "0");
				System.out.println("==========补位后的卡片密钥明文usercontent==========");
				
				//卡片密钥密文=保护密钥加密（卡片密钥明文）
				String cardkey = card.encryptForMoData(protectkey, usercontent);
				System.out.println("==========卡片密钥密文cardkey==========" + cardkey);

				System.out.println(Tools.byteArrayToHexString(strCradnum.getBytes()));
				
				//存储密钥密文格式:卡号+密钥版本号(01)+卡片密钥密文
				String maccontent = Tools.byteArrayToHexString(strCradnum.getBytes()) + "01" + cardkey;
				System.out.println("==========卡号+版本号01+卡片密钥密文maccontent==========" + maccontent);

				String mackey1 = "";
				mackey1 = card.getGeneKey(mackey, "0011223344556677");
				System.out.println("==========加密后的MACmackey1==========");
				
				// Appends 80 and fills with 0 to 80 characters via rigntFill before the MAC
				// encryption.
				maccontent = Tools.rigntFill(maccontent + "80", 80, "0");		
				String mackey2 = card.encryptForDesc(mackey1.substring(0, 16), maccontent);	
				// Takes the eight characters just before the last eight, e.g. if mackey2 has 80
				// characters, positions 64 to 71.
				String mactmp = mackey2.substring(mackey2.length() - 16, mackey2.length()- 8);
				String contect = Tools.byteArrayToHexString(strCradnum.getBytes()) +" " + "01"+" "+ cardkey + " " + mactmp;
				System.out.println("==========内容content=========="+contect);
				pw.write(contect + "\n");
				
				// Advances the card number, e.g. 00000123 becomes 00000124; beginnum itself is
				// read only when i is 0.
				strCradnum = Tools.LeftFill(String.valueOf((Integer.parseInt(strCradnum) + 1)), 8, "0");
			}			
			// Reached only when every card has been written, so the file then holds cardnum lines.
			pw.close();
			
			// 设置下传值
			vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_succ);
			vDownMsg.setValue(ywqtCommand.RespMsg, "交易成功");
			
			// 成功返回
			return 0;
		}      catch (MBException excp) {
			// 记录错误日志
			LogUtil.log(excp, excp.getMessage(), "err");
			// 设置下传域
			vDownMsg.setValue(ywqtCommand.RespCode, excp.getRespCode()+"");
			vDownMsg.setValue(ywqtCommand.RespMsg, excp.getRespMsg());
			// 失败返回
			return -1;
		} catch (Exception exp) {
			// 记录错误日志
			LogUtil.log(exp, exp.getMessage(), "err");
			// 设置下传域
			vDownMsg.setValue(ywqtCommand.RespCode, ywqtCommand.RespCode_fail);
			vDownMsg.setValue(ywqtCommand.RespMsg, exp.getMessage());
			// 失败返回
			return -1;
		}
	}
	

	
	/**
	 * Generates a single card, since beginnum and endnum are equal.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {

		ywqt980500 test = new ywqt980500();
		ywqtDownMsg down = new ywqtDownMsg();
		ywqtUpMsg up = new ywqtUpMsg();
		up.setValue("_jym","980500");
		up.setValue("beginnum","99990001");
		up.setValue("endnum","99990001");
		up.setValue("gene","1234");
		test.execute(up,down);		
		System.out.println(down.getValueByKey(ywqtCommand.RespCode) + "===" + down.getValueByKey(ywqtCommand.RespMsg));
	}
	
}
