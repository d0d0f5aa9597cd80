/*
 * Answers a transaction status query from the bill platform. It maps the request type to 1 for
 * payment or 2 for refund, then loads the stored transaction by request serial number and type.
 * The stored status code is reduced to the three-value reply status, and the reply carries it with
 * the stored amount. Both catches reply with result -1 and empty amount and status, and execute
 * returns -1.
 */
package com.solvetec.mbank.ywqtsrv;

import com.solvetec.mbank.bill.DownMsg;
import com.solvetec.mbank.bill.UpMsg;
import com.solvetec.mbank.billsrv.billface;
import com.solvetec.mbank.exception.MBException;
import com.solvetec.mbank.ywqtsrv.ywqtsrvdb.ywqtPubFunc;
import com.solvetec.platform.database.custom.CustomRow;
import com.solvetec.platform.utils.CalendarUtil;
import com.solvetec.platform.utils.LogUtil;

public class ywqt971000 extends billface{
	@Override
	public int execute(UpMsg up, DownMsg down) {
		ywqtPubFunc pubfunc = new ywqtPubFunc(conn);
		down.setValue("signMethod", up.getValueByKey("signMethod"));
		down.setValue("from", up.getValueByKey("to"));
		down.setValue("to", up.getValueByKey("from"));
		down.setValue("type", "response");
		down.setValue("id", up.getValueByKey("id"));
		down.setValue("contentType", "keyvalue");
		down.setValue("keepliver", "null");
		down.setValue("contentCharset", "gb2312");
		down.setValue("content:","");
		try{
			// Unlike the request type, the serial number is not trimmed, so surrounding spaces
			// reach the lookup.
			String PAY_NO               =up.getValueByKey("请求流水号:","请求流水号");
			String request_type         =up.getValueByKey("请求类型:","请求类型").trim();
			                            //1支付、2退款
			int request_type_toInt=1;
			if(request_type.equals("支付")){
				request_type_toInt=1;
			}
			else if(request_type.equals("退款")){
				request_type_toInt=2;
			}
			else{
				throw new MBException(1,"","请求类型不存在",conn);
			}
			CustomRow    request_bill=null;
			// The lookup is keyed on both the serial number and the numeric type, so a payment and
			// a refund with the same serial number are found separately.
			request_bill = pubfunc.getFtrans_info_971000(PAY_NO,request_type_toInt);
			int     status       = Integer.parseInt(request_bill.getColValue("status").toString());
			String  tran_amt     = request_bill.getColValue("tran_amt").toString();
			
			String pay_sts = "";
			/*
			 * 1.交易状态：0 ：还在处理、1：交易成功、2：交易拒绝；
			 * */
			if(request_type_toInt==1){				
				// Payment mapping: statuses 0, 1, 4 and 7 give 0; 5, 8, 9, 10 and 11 give 1; 2, 3
				// and 6 give 2. Any other code, for example 12, falls back to 0.
				if(status==0||status==1||status==4||status==7){
					pay_sts="0";  //处理中
				}
				else if(status==5||status==8||status==9||status==10||status==11){
					pay_sts="1"; //交易成功
				}
				else if(status==2||status==3||status==6){
					pay_sts="2"; //交易拒绝
				}else{
					pay_sts="0"; //处理中
				}
			}
			/*
			 * 2退款
			 * C. 交易状态：0：处理中，1：退款成功，2：退款无效；                              
			 * */
			else{			
				// Refund mapping: only status 1 counts as success and statuses 5 and 8 as invalid.
				// Every other code, 0 included, reads as still in progress.
				if(status==1){
					pay_sts="1";// 退款成功 
				}				
				else if(status==8||status==5){
					pay_sts="2";// 退款无效
				}
				else{
					pay_sts="0"; //退款处理中 
				}
			}
			
			String date     = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
			String time     = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
			
			down.setValue("回应:","账单/25交易查询");
			down.setValue("操作结果:","0");
			down.setValue("错误描述:","成功");
			down.setValue("请求类型:", up.getValueByKey("请求类型:"));
			down.setValue("请求流水号:",up.getValueByKey("请求流水号:"));
			// The amount comes from the stored transaction row, not from the request.
			down.setValue("金额:",tran_amt);
			down.setValue("状态:",pay_sts);
			down.setValue("响应时间:",date+"|"+time);
		 
			return 0;
		}
		catch (MBException e) {
			LogUtil.log(e, e.getMessage(), "err");
			String date     = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
			String time     = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
			
			down.setValue("回应:","账单/25交易查询");
			// Both catches return the fixed result code -1. Business errors keep the exception's
			// response message in the error description.
			down.setValue("操作结果:","-1");
			down.setValue("错误描述:",e.getRespMsg());
			down.setValue("请求类型:", up.getValueByKey("请求类型:"));
			down.setValue("请求流水号:",up.getValueByKey("请求流水号:"));
			down.setValue("金额:","");
			down.setValue("状态:","");
			down.setValue("响应时间:",date+"|"+time);
			return -1;
		}
		catch (Exception e) {
			LogUtil.log(e, e.getMessage(), "err");
			String date     = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"yyyy-MM-dd");
			String time     = CalendarUtil.getDate_d(new Long(System.currentTimeMillis()),"HH:mm:ss");
			
			down.setValue("回应:","账单/25交易查询");
			down.setValue("操作结果:","-1");
			down.setValue("错误描述:",e.getMessage());
			down.setValue("请求类型:", up.getValueByKey("请求类型:"));
			down.setValue("请求流水号:",up.getValueByKey("请求流水号:"));
			down.setValue("金额:","");
			down.setValue("状态:","");
			down.setValue("响应时间:",date+"|"+time);
			return -1;
		}
	}	
	/**
	 * Fills a sample payment-style request, runs it through a ywqt970500 instance and prints the
	 * reply.
	 */
	public static void main(String[] args) {
		ywqt970500 aa = new ywqt970500();
		UpMsg up = new UpMsg();
		DownMsg down   = new DownMsg();
		
		up.setValue("创建方流水:", "20101027000008");
		up.setValue("支付人:", "1120000000000002<李四名下账号6200000000000000002>");
		up.setValue("收款人:", "150000000000000000000000002<示例科技有限公司分公司>");		
		up.setValue("支付类型:", "请求支付");
		up.setValue("币种:", "人民币");
		up.setValue("金额:", "1000.00");
		up.setValue("说明:", "充值码验证手机号:13800000000");
						
		aa.execute(up, down);
		System.out.println(down.toString());
	}
}
