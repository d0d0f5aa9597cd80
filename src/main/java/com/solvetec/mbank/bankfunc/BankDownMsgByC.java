/*
 * Holds one outgoing message string that callers set and read whole; the constructor starts it as
 * an empty string, so getDownmsg returns "" rather than null until set.
 */
package com.solvetec.mbank.bankfunc;

public class BankDownMsgByC {
	
    /**
     * 保存发送报文
     */
		String downmsg;

		public BankDownMsgByC(){
			downmsg="";
		}
		/**------------------------------------ 
		 * getDownmsg()
		 * 
		 * 获取xml报文
		 * 
		 * @return
		 * -------------------------------------*/
		public String getDownmsg() {
			return downmsg;
		}
	/**------------------------------------ 
	 * setDownmsg()
	 * 
	 * 设置xml报文
	 * 
	 * @param downmsg
	 * -------------------------------------*/	
		public void setDownmsg(String downmsg) {
			this.downmsg = downmsg;
		}
	    
	    
	    
}
