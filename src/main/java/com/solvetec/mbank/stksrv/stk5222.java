/*
 * Handles transaction 5222. It checks the mobile user with the same sequence as 5221, sends the
 * requested loan principal to the bank as transaction 881200, and maps each loan in the reply's
 * LIST to a response record. The principal arrives as a number scaled by 100 and is divided back
 * before sending, while reply amounts are multiplied by 100 again. Check failures, bank errors and
 * parse errors all end in the catch blocks, which replace any built records with one error record
 * and return -1. main runs execute with a sample principal and prints the result.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.bankfunc.BankDownMsg;
import com.solvetec.mbank.bankfunc.BankUpMsg;
import com.solvetec.mbank.bankfunc.ConnectToBank;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.subNode;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.Arith;
import com.solvetec.platform.utils.LogUtil;

import java.util.Vector;

public class stk5222 extends istkface {
    /**
     * down is filled in every path. The return value is 0 for success or an empty result and -1
     * for any caught exception.
     */
    @Override
    public int execute(upMsg up,DownMsg down)
    {
        String JYM = "5222";
        stkPubFunc pubfunc = new stkPubFunc(conn);
        CustomRow userInfo = null;
        Global g = new Global(conn);
        GlobalErr ge = new GlobalErr(conn);

        String strMobile=up.getMobileNumber();
        int intMobileType=up.getMobileType();
        String strUpTranCode=up.getTranCode();

        down.setTranCode(strUpTranCode);
        down.setMobileNumber(strMobile);
        down.setMobileType(intMobileType);
        down.setRespCode(0);
        try{
		    // Runs first so a request with the wrong tran code is rejected before the user lookup.
		    pubfunc.checkJYM(strUpTranCode,JYM);
            userInfo = pubfunc.getUserInfo(strMobile) ;
            //校验手机状态
            String status = userInfo.getColValue("status").toString();
			String user_id = userInfo.getColValue("user_id").toString();
			String sJgm = userInfo.getColValue("reg_jgm").toString();
			pubfunc.checkstatus2(status);
			pubfunc.checkValidDate(status,user_id,"");
			//校验用户DAC认证
			pubfunc.checkUserInfoDac(user_id);
			pubfunc.checkSysIsOpenFfuncCode("5222");
			pubfunc.checkJgmIsOpenFfuncCode("5222",sJgm);
			pubfunc.checkIsBankOff("5222",sJgm);
			pubfunc.checkIsUserOff(user_id,"5222",sJgm);
            pubfunc.checkIsProhibitTran(strMobile,sJgm);

            // The principal is divided by 100 before sending: request value 1110 becomes "11.1",
            // and 1000 becomes "10.0" because String.valueOf on a double keeps a decimal. A
            // non-numeric value makes parseDouble throw, which reaches the generic catch with
            // response code 9.
            String loanAmount = String.valueOf(Double.parseDouble(up.getFieldItem(tags.TAG_PRINCIPAL,"贷款本金").getFieldValue())/100);

            int _jym = 881200;

            String idType = userInfo.getColValue("idcard_type").toString();
			String idNumber = userInfo.getColValue("idcard_num").toString();
			String regJgm = userInfo.getColValue("reg_jgm").toString();

			BankDownMsg bank_down = new BankDownMsg();
			BankUpMsg bank_up = new BankUpMsg();
            ConnectToBank connectBank = new ConnectToBank();

            // The bank message carries identity, mobile and RegJgm like 5221's, with Amount in
            // place of the date range.
            bank_up.setString("_jym","" + _jym);
            bank_up.setString("IdType",idType);
            bank_up.setString("IdNumber",idNumber);
            bank_up.setString("MobileNo",strMobile);
            bank_up.setString("Amount",loanAmount);
            bank_up.setString("RegJgm",regJgm);


            // The send happens only after every user check and the principal parse have passed.
            int checkResult = connectBank.SendToBank(bank_up,bank_down);

            pubfunc.checkBankRespStatus(checkResult);

            // Any RespCode other than "0" skips record building and throws code 4000 with the
            // bank's message.
            if("0".equals(bank_down.getString("RespCode")))
            {
            	int max_row = g.getSysParaByint("MAX_QUERY_RECORDS");
            	int count = 0;
            	int recNum = bank_down.getInt("RecNum");
            	
            	// recNum above the MAX_QUERY_RECORDS value is cut to that value. For example,
            	// recNum 30 with a cap of 10 builds 10 records.
            	if(recNum > max_row)
            		count = max_row;
            	else
            		count = recNum;

            	// A zero count returns 0 with response code 1 and a single no-loan-records message
            	// instead of loan rows.
            	if(count == 0)
                {
                	down.setRespCode(1);
                	RecordItem item = new RecordItem();
                	FieldItem fitem = new FieldItem();
                	fitem.setFieldTag(tags.TAG_APPENDMSG);
                	fitem.setFieldValue("无贷款信息记录!");
                	item.addFiledItem(fitem);
                	down.addRecordItem(item);
                	return 0;
                }

                // The raw LIST value is fetched once. Its runtime type chooses, on each pass,
                // between a lone subNode and an indexed Vector.
                Object obj = ((Object)(bank_down.getMsg().get("LIST")));

            	for(int i = 0; i < count; i++)
            	{
            		RecordItem item = new RecordItem();
            		FieldItem loanAcct = new FieldItem();
            		FieldItem loanName = new FieldItem();
            		FieldItem loanAmountDown = new FieldItem();
            		FieldItem loanInterest = new FieldItem();
            		FieldItem loanCompound = new FieldItem();
            		FieldItem loanTotalAmount = new FieldItem();
            		FieldItem loanRegDate = new FieldItem();
            		FieldItem loanDueDate = new FieldItem();

                    subNode snGetUpMsg = null;

                    // With a lone subNode that same node is used on each pass, after
                    // checkBankRecNum is given recNum alone.
                    if(obj instanceof subNode)
                    {
                        pubfunc.checkBankRecNum(recNum);
                        snGetUpMsg = (subNode)obj;
                    }
                    else
                    if(obj instanceof Vector)
                    {
                        // The Vector path passes the list to checkBankRecNum as well, then takes
                        // element i.
                        pubfunc.checkBankRecNum(recNum,obj);
                        Vector vtGetUpMsg = bank_down.getVector("LIST");
                        snGetUpMsg = (subNode)vtGetUpMsg.get(i);
                    }
                    else
                    {
                        // An unexpected LIST type throws code 1098 and ends the loop through the
                        // catch.
                        throw new MBException(1,"1098","",conn);
                    }

            		loanAcct.setFieldTag(tags.TAG_CREACCOUNT);
            		loanAcct.setFieldValue(snGetUpMsg.getString("CreditAcct"));
            		item.addFiledItem(loanAcct);

            		loanName.setFieldTag(tags.TAG_DKHM);
            		loanName.setFieldValue(snGetUpMsg.getString("CreditName"));
            		item.addFiledItem(loanName);

            		loanAmountDown.setFieldTag(tags.TAG_PRINCIPAL);
                    // This is a separate variable from the loanAmount string sent to the bank. The
                    // reply value is scaled back up by 100 through Arith.mul and cast to int.
                    loanAmountDown.setFieldValue("" + ((int)Arith.mul(snGetUpMsg.getDouble("Amount"),100,0)));
            		item.addFiledItem(loanAmountDown);

            		loanInterest.setFieldTag(tags.TAG_DKLX);
            		loanInterest.setFieldValue("" + ((int)Arith.mul(snGetUpMsg.getDouble("Interest"),100,0)));
            		item.addFiledItem(loanInterest);

            		loanCompound.setFieldTag(tags.TAG_DKFL);
            		loanCompound.setFieldValue("" + ((int)Arith.mul(snGetUpMsg.getDouble("Compound"),100,0)));
            		item.addFiledItem(loanCompound);

            		loanTotalAmount.setFieldTag(tags.TAG_DKZJE);
            		// The total is built from the three raw reply doubles, scaled once.
            		loanTotalAmount.setFieldValue("" + ((int)Arith.mul(snGetUpMsg.getDouble("Amount")+snGetUpMsg.getDouble("Interest")+snGetUpMsg.getDouble("Compound"),100,0)));
            		item.addFiledItem(loanTotalAmount);

            		loanRegDate.setFieldTag(tags.TAG_OPENDATE);
            		loanRegDate.setFieldValue(snGetUpMsg.getString("RegDate"));
            		item.addFiledItem(loanRegDate);

            		loanDueDate.setFieldTag(tags.TAG_DUEDATE);
            		loanDueDate.setFieldValue(snGetUpMsg.getString("DueDate"));
            		item.addFiledItem(loanDueDate);

            		// One record per loan, with eight fields in the order added.
            		down.addRecordItem(item);

            		item = null;
            		loanAcct = null;
            		loanName = null;
            		loanAmountDown = null;
                    loanCompound = null;
                    loanInterest = null;
                    loanTotalAmount = null;
                    loanRegDate = null;
                    loanDueDate = null;
            	}

            }
            else
            {
            	// The second argument to getString is a label for the RespMsg field.
            	String respMsg = bank_down.getString("RespMsg","响应信息");
				throw new MBException(4,"4000",respMsg,conn);
            }

            // Success and empty-result paths both return from inside the try, so nothing follows
            // the catch blocks.
            return 0;
        }
        catch(MBException ex)
        {
        	// Clearing first means a failure partway through the loop leaves no partial loan
        	// records next to the error record.
        	down.clearAllRecordItems();
			down.setRespCode(ex.getRespCode());
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ex.getRespMsg());
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(ex,ex.getMessage(),"err");
			return -1;
        }
        catch(Exception e)
		{
			// Non-MBException failures get response code 9 and the message looked up for code
			// 9001.
			down.clearAllRecordItems();
			down.setRespCode(9);
			RecordItem item = new RecordItem();
			FieldItem fitem = new FieldItem();
			fitem.setFieldTag(tags.TAG_APPENDMSG);
			fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));
			item.addFiledItem(fitem);
			down.addRecordItem(item);
			LogUtil.log(e,e.getMessage(),"err");
			return -1;
		}

    }

    /**
     * Sends a sample request with tran code 5222 and principal 1110, which goes to the bank as
     * 11.1, then prints every field of every reply record.
     */
    public static void main(String args[])
    {
    	upMsg up = new upMsg();
    	DownMsg down = new DownMsg();
    	stk5222 test = new stk5222();
        up.setMobileNumber("13000000000");
        up.setMobileType(1);
        up.setTranCode("5222");

        FieldItem item = new FieldItem();
        item.setFieldTag(tags.TAG_PRINCIPAL);
        item.setFieldValue("1110");
        up.addFiledItem(item);


        test.execute(up,down);

        java.util.Vector vc = down.getRecordItems();
		for(int i=0;i<vc.size();i++)
		{
			RecordItem ri = (RecordItem)vc.get(i);
			java.util.Vector vcx = ri.getFiledItems();
			for(int ix=0;ix<vcx.size();ix++)
			{
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.println("信息体字段TAG=>["+fi.getFieldTag()+"]");
				System.out.println("信息体字段长度=>["+fi.getFieldLen()+"]");
				System.out.println("信息体字段内容=>["+fi.getFieldValue()+"]");
			}
		}
    }
}
