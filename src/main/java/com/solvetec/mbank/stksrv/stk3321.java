/*
 * Answers a mobile request for transaction 3321 with the user's recent collection-request records.
 * execute first runs the user through the shared stkPubFunc checks, each of which can abort the
 * request by throwing. It then merges two sources read through stk3321db: 3220 transaction rows
 * since a cutoff date, and pushed bills. Both are turned into maps with the same six keys, so one
 * formatter, getEachItem3321, can build every record item. Any MBException or other exception
 * clears the response records and replaces them with a single failure message.
 */
package com.solvetec.mbank.stksrv;

import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.pubfunc.GlobalErr;
import com.solvetec.mbank.pubfunc.tags;
import com.solvetec.mbank.stkfunc.DownMsg;
import com.solvetec.mbank.stkfunc.FieldItem;
import com.solvetec.mbank.stkfunc.RecordItem;
import com.solvetec.mbank.stkfunc.upMsg;
import com.solvetec.mbank.stksrv.stksrvdb.stk3321db;
import com.solvetec.mbank.stksrv.stksrvdb.stkPubFunc;
import com.solvetec.mbank.util.SystemUtilEncoding;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * <p>Description: 收款记录查询</p>
 */
public class stk3321 extends istkface {

  public stk3321()
  {
  }

  /**
   * 收款申请查询函数主体
   * @param up stkup
   * @param down stkdown
   * @return 0 成功，-1 失败
   */
  @Override
  public int execute(upMsg up,DownMsg down) {

    String JYM = "3321";
    //查询收款交易码
    final String FUNCCODE_SKSQ = "3220";
    // The helper objects all take the inherited conn, so their checks and queries share one
    // database connection.
    stkPubFunc pubfunc = new stkPubFunc(conn);
    stk3321db db = new stk3321db(conn);
    Global g = new Global(conn);
    GlobalErr ge = new GlobalErr(conn);
    CustomRow userInfo = null;
    List list_trans_bill=new ArrayList();
	List list_push_down=new ArrayList();
	int count=0;
	// query_size is later read from the system parameter QueryPayCnt; it caps each database read
	// and the number of records returned.
	int query_size=0;
    //上传报文
    String strMobile = up.getMobileNumber();
    int intMobileType = up.getMobileType();
    String strUpTranCode = up.getTranCode();
    //下传报文
    down.setTranCode(strUpTranCode);
    down.setMobileNumber(strMobile);
    down.setMobileType(intMobileType);
    down.setRespCode(0);//成功
    List list_bill;
    try {
      /**
       * 一判断交易码</br>
       * 二判断手机号和手机类型是否正确</br>
       * 二判断是否登陆</br>
       * 三判断用户是否可用</br>
       * 四系统状态判断</br>
       * 五交易权限判断</br>
       * 六发卡方状态判断</br>**/
      //1。判断交易码
      pubfunc.checkJYM(strUpTranCode, JYM);
      //2.判断手机号原是否正确
      userInfo = pubfunc.getUserInfo(strMobile);
      // The user row supplies the user id for the checks and queries below, and reg_jgm as the jgm
      // value passed to the permission checks.
      String user_id=userInfo.getColValue("user_id").toString();
      String status = userInfo.getColValue("status").toString();
      String jgm=userInfo.getColValue("reg_jgm").toString();
      //3.检查用户状态
      pubfunc.checkstatus2(status);
      //4.判断用户有效期
      pubfunc.checkValidDate(status, user_id, "");
      //5.判断是否开户
      pubfunc.checkUserInfoDac(user_id);
      //6.系统交易权限控制
      pubfunc.checkSysIsOpenFfuncCode("3321");
      //7.发卡方权限控制
      pubfunc.checkJgmIsOpenFfuncCode("3321",jgm);
      //8.业务开关控制
      pubfunc.checkIsBankOff("3321",jgm);
      //9.个人业务开关控制
      pubfunc.checkIsUserOff(user_id, "3321",jgm);
      //10.用户禁止交易控制
      pubfunc.checkIsProhibitTran(strMobile,jgm);
      //11.取查询天数与查询条数
      int query_date=g.getSysParaByint("SqsqQuerydate");
      String date=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
      String time=CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
      // validdate is today shifted back by SqsqQuerydate days, so a value of 7 gives the date a
      // week before today; it bounds the 3220 query.
      String validdate=new String(CalendarUtil.addDate(new String(date), "yyyy-MM-dd",-query_date));
      query_size=g.getSysParaByint("QueryPayCnt");
      //12.取收款申请交易信息
      list_bill=new ArrayList();
      list_trans_bill=db.getUserTransInfoRows(FUNCCODE_SKSQ,user_id,strMobile,validdate,query_size);
      
      CustomRow cr=null;
      if(list_trans_bill!=null&&list_trans_bill.size()!=0)
      {
	      for (int i = 0; i < list_trans_bill.size(); i++)
	      {
	    	HashMap hm=new HashMap();
	    	cr=(CustomRow)list_trans_bill.get(i);
	    	hm.put("bill_no", cr.getColValue("bill_no"));
			hm.put("mb_num", cr.getColValue("mb_num"));
			// The counterpart name is not in the transaction row, so each row costs a separate
			// getUserName lookup by its user_id.
			hm.put("cor_name", db.getUserName(cr.getColValue("user_id").toString()));
			hm.put("tran_amt", cr.getColValue("tran_amt"));
			hm.put("date", cr.getColValue("tran_date"));
			hm.put("note", cr.getColValue("tran_note"));
			list_bill.add(hm);
	      }
      }
      //13.取推送账单信息
      list_push_down=db.getUserPushDownRows(user_id,query_size,date+"|"+time);
      for (int i = 0; i < list_push_down.size(); i++)
      {
    	HashMap hm=new HashMap();
    	cr=(CustomRow)list_push_down.get(i);
    	hm.put("bill_no", cr.getColValue("bill_no"));
		hm.put("mb_num", "99999999999");
		hm.put("cor_name", SystemUtilEncoding.getGBK(cr.getColValue("PublicAcctName").toString()));
		hm.put("tran_amt", cr.getColValue("tran_amt"));
		hm.put("date", cr.getColValue("TRAN_DATE"));
		hm.put("note", cr.getColValue("bill_note"));
		list_bill.add(hm);
      }
      
      // When both sources are empty, the request ends with error 1063 rather than a success with
      // no records.
      if (list_bill == null || list_bill.size() == 0)
      {
        throw new MBException(1, "1063", "", conn);
      }
      // Each source is capped separately, so together they can exceed query_size. With a cap of
      // 10, 7 + 6 = 13 maps are sorted by sortList and only the first 10 are sent, while 4 + 3 = 7
      // maps are sent unsorted, transaction rows first.
      if (list_bill.size() > query_size)
      {
    	count=query_size;
    	list_bill=pubfunc.sortList(list_bill);
      }
      else
      {
    	count=list_bill.size();
      }
      //14.加载报文返回信息
      RecordItem item = new RecordItem();
      // count never exceeds list_bill's size, so the loop stays in range.
      for(int i=0;i<count;i++)
      {
    	  item=db.getEachItem3321((HashMap)list_bill.get(i));
    	  down.addRecordItem(item);
      }
    } catch (MBException ex) {
      // Records added before the failure are cleared so the reply carries only the failure
      // message, and the response code comes from the exception.
      down.clearAllRecordItems();
      down.setRespCode(ex.getRespCode());
      RecordItem item = new RecordItem();
      FieldItem fitem = new FieldItem();
      fitem.setFieldTag(tags.TAG_APPENDMSG);
      fitem.setFieldValue("查询失败" + ex.getRespMsg());
      item.addFiledItem(fitem);
      down.addRecordItem(item);
      LogUtil.log(ex, ex.getMessage(), "err");
      return -1;
    } catch (Exception e) {
      // Unexpected exceptions map to response code 9 with the text registered for error 9001.
      down.clearAllRecordItems();
      down.setRespCode(9);
      RecordItem item = new RecordItem();
      FieldItem fitem = new FieldItem();
      fitem.setFieldTag(tags.TAG_APPENDMSG);
      fitem.setFieldValue("查询失败" + ge.getErrMsgByCode("9001"));
      item.addFiledItem(fitem);
      down.addRecordItem(item);
      LogUtil.log(e, e.getMessage(), "err");
      return -1;
    }
    list_bill = null;
    return 0;
  }


	/**
	 * 测试、调试函数
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Runs execute with a hand-built request and dumps every field of the reply to standard
		// output.
		upMsg up = new upMsg();
		DownMsg down = new DownMsg();
		stk3321 stk = new stk3321();
		
		up.setMobileNumber("13800000001");
		up.setMobileType(1);
		up.setTranCode("3321");
		
		int iBack = stk.execute(up, down);
		System.out.println("System back=[" + iBack + "]");
		System.out.println("respcode=[" + down.getRespCode() + "]");
		System.out.println("MOBILE=[" + down.getMobileNumber() + "]");
		System.out.println("信息条数=[" + down.getRecordItemsCount() + "]");	

		Vector vc = down.getRecordItems();
		for(int i = 0; i < vc.size(); i++)
		{
			RecordItem ri = (RecordItem)vc.get(i); 
			Vector vcx = ri.getFiledItems();
			for(int ix = 0; ix < vcx.size(); ix++)
			{
				FieldItem fi = (FieldItem)vcx.get(ix);
				System.out.print("信息体字段TAG=>[" + fi.getFieldTag() + "]");
				System.out.print("信息体字段长度=>[" + fi.getFieldLen() + "]");
				System.out.println("信息体字段内容=>[" + fi.getFieldValue() + "]");
			}    	  
		}    	
	}
}
