/*
 * Runs software DES and triple-DES with hex-string keys, and encrypts and decrypts PIN blocks
 * bound to an account number. The two DESAlgo overloads run single DES over whole 8-byte blocks
 * with no padding and return lowercase hex. The two TDESAlgo overloads chain three DESAlgo calls
 * per block in encrypt-decrypt-encrypt order. UnionEncryptPin and UnionDecryptPin XOR an 8-byte
 * PIN field with 12 account digits and pass the result through TDESAlgo. Keys and data move
 * between stages as hex text.
 */
package com.solvetec.mbank.pubfunc;

import com.solvetec.platform.utils.LogUtil;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class SoftHsmAPI {
	/**
	 * Single DES over bytes: the key is hex of at least 16 characters, the data must be whole
	 * 8-byte blocks because no padding is added, and ProFlag true encrypts while false decrypts.
	 * Any cipher failure becomes one generic exception, and the original cause is dropped.
	 */
	private static String DESAlgo(String CodeKey,byte[] DataByte,boolean ProFlag) throws Exception{
		if(CodeKey.length()<16){
			throw new Exception("密钥长度错.");
		}
      if (DataByte.length % 8 != 0) {
    	  throw new Exception("数据长度错.");
      }
      byte[] out = new byte[DataByte.length];  
      int len1 = 0;
      try{
		  BufferedBlockCipher cipher = new BufferedBlockCipher(new DESEngine());		       
		  KeyParameter deskey = new KeyParameter(Hex.decode(CodeKey));
		  
		  cipher.init(ProFlag, deskey);
		  
		  // processBytes can hold back the last full block, and doFinal writes it at offset len1,
		  // so both calls are needed to fill out.
		  len1 = cipher.processBytes( DataByte,0, DataByte.length, out, 0);
		  cipher.doFinal(out, len1);	
      }catch(Exception e){
    	  throw new Exception("DES运算错.");
      }
      return new String(Hex.encode(out));
	}
	/**
	 * Same single-DES step on hex-encoded data: 16 hex characters make one block, so the output
	 * buffer is half the character count.
	 */
	private static String DESAlgo(String CodeKey,String DataByte,boolean ProFlag) throws Exception{
		if(CodeKey.length()<16){
			LogUtil.log("key length "+CodeKey.length());
			throw new Exception("密钥长度错.");
		}
      if (DataByte.length() % 16 != 0) {
    	  throw new Exception("数据长度错.");
      }
      byte[] out = new byte[DataByte.length()/2];  
      int len1 = 0;
      try{
		  BufferedBlockCipher cipher = new BufferedBlockCipher(new DESEngine());		       

		  KeyParameter deskey = new KeyParameter(Hex.decode(CodeKey));
		  
		  cipher.init(ProFlag, deskey);
		  
		  len1 = cipher.processBytes
		      (Hex.decode(DataByte), 0, DataByte.length()/2, out, 0);
		  cipher.doFinal(out, len1);	
      }catch(Exception e){
    	  throw new Exception("DES运算错.");
      }
      return new String(Hex.encode(out));
	}
	/**将输入字符串以byte方式输入到字节组b中，两个字符表示一个字节
	 * 返回长度*/
	public static int stringToByte(String in,byte[] b)
	{
		int i=0;
		int j=0;
		int t;
		StringBuffer buf = new StringBuffer(2);

		
		// Expects an even-length hex string and a target with room for in.length()/2 bytes; an odd
		// length fails on charAt(i+1). For example, "0A1F" writes 0x0A and 0x1F and returns 2.
		for (i=0;i<in.length();){
			buf.insert(0,in.charAt(i));buf.insert(1,in.charAt(i+1));
			t=Integer.parseInt(buf.toString(), 16);
			b[j]=(byte)t;
			// The buffer is emptied after each pair so the next two characters land at positions 0
			// and 1 again.
			i++;buf.delete(0, 2);i++;j++;
		}
		return j;
	}

	/**
	 * Triple DES, one 8-byte block at a time, returning uppercase hex after the first, second or
	 * third block depending on the data length. A 16-character key uses one DES key for all three
	 * stages, so the result equals single DES. A 32-character key gives K1,K2,K1, and a
	 * 48-character key gives K1,K2,K3.
	 */
	private static String TDESAlgo(String CodeKey,byte[] DataByte,boolean ProFlag) throws Exception{
       String lkey="";
       String mkey="";
       String rkey="";
       int keylen=CodeKey.length();
       int datalen=DataByte.length;
  	   if(keylen!=16 && keylen!=32 && keylen!=48){
			throw new Exception("密钥长度错.");
	   }
      if (DataByte.length % 8 != 0) {
    	  throw new Exception("数据长度错.");
      }
      byte[] out = new byte[DataByte.length];  
      byte[] tmpout=new byte[8];
      int len1 = 0;
      
       lkey=CodeKey.substring(0, 16);
       if(keylen==16){ mkey=CodeKey.substring(0,16);rkey=CodeKey.substring(0,16);}
       if(keylen==32){ mkey=CodeKey.substring(16,32);rkey=CodeKey.substring(0,16);}
       if(keylen==48){ mkey=CodeKey.substring(16,32);rkey=CodeKey.substring(32,48);}
       

      try{
    	  // Decryption swaps the outer keys and, through the negated flag on the middle stage,
    	  // runs decrypt-encrypt-decrypt in reverse key order.
    	  if(!ProFlag){ String swapkey=lkey;lkey=rkey;rkey=swapkey;}
    	  // tmpout carries each stage's result into the next, because stringToByte parses the hex
    	  // output back into the same 8 bytes.
    	  System.arraycopy(DataByte, 0, tmpout, 0, 8);
    	  String tmpstr=DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
    	        stringToByte(tmpstr,tmpout);
    	        tmpstr=DESAlgo(mkey,tmpout,!ProFlag).substring(0,16).toUpperCase();
	        stringToByte(tmpstr,tmpout);
	        tmpstr=DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();
    	  
    	  String tmpstr0;
    	  String tmpstr1;
    	  String tmpstr2;
    	  
    	  
    	   tmpstr0=tmpstr;
    	  
    	  if(datalen==8) return tmpstr0;

    	   System.arraycopy(DataByte, 8, tmpout, 0, 8);
    	         tmpstr=DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
    	         stringToByte(tmpstr,tmpout);
    	         tmpstr=DESAlgo(mkey,tmpout,!ProFlag).substring(0,16).toUpperCase();
 	        stringToByte(tmpstr,tmpout);
 	        tmpstr=DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();
    	   
    	   tmpstr1=tmpstr;
    	   
   	       if(datalen==16) return tmpstr0+tmpstr1;

    	   
    	        System.arraycopy(DataByte, 16, tmpout, 0, 8);
  	         tmpstr=DESAlgo(lkey,tmpout,ProFlag).substring(0,16).toUpperCase();
  	         stringToByte(tmpstr,tmpout);
  	         tmpstr=DESAlgo(mkey,tmpout,!ProFlag).substring(0,16).toUpperCase();
  	        stringToByte(tmpstr,tmpout);
  	        tmpstr=DESAlgo(rkey,tmpout,ProFlag).substring(0,16).toUpperCase();
  	        
  	        tmpstr2=tmpstr;
    	   
    	   
    	        
    	        return tmpstr0+tmpstr1+tmpstr2;

      }catch(Exception e){
    	  LogUtil.log(e,e.getMessage(),"err");
    	  throw e;
      }
	}
	/**
	 * Hex-text twin of the byte version: each block is 16 hex characters, and every stage passes
	 * the previous stage's hex straight on.
	 */
	private static String TDESAlgo(String CodeKey,String DataByte,boolean ProFlag) throws Exception{
	       String lkey="";
	       String mkey="";
	       String rkey="";
	       int keylen=CodeKey.length();
	       int datalen=DataByte.length();
	  	   if(keylen!=16 && keylen!=32 && keylen!=48){
				throw new Exception("密钥长度错.");
		   }
	      if (DataByte.length() % 8 != 0) {
	    	  throw new Exception("数据长度错.");
	      }
	       lkey=CodeKey.substring(0, 16);
	       if(keylen==16){ mkey=CodeKey.substring(0,16);rkey=CodeKey.substring(0,16);}
	       if(keylen==32){ mkey=CodeKey.substring(16,32);rkey=CodeKey.substring(0,16);}
	       if(keylen==48){ mkey=CodeKey.substring(16,32);rkey=CodeKey.substring(32,48);}  
	     
	      try{
	    	  
	    	  if(!ProFlag){ String swapkey=lkey;lkey=rkey;rkey=swapkey;}
	    	  String tmpstr=DESAlgo(lkey,DataByte.substring(0, 16),ProFlag).substring(0,16).toUpperCase();
	    	        tmpstr=DESAlgo(mkey,tmpstr.substring(0,16),!ProFlag).substring(0,16).toUpperCase();
	    	        tmpstr=DESAlgo(rkey,tmpstr.substring(0,16),ProFlag).substring(0,16).toUpperCase();
	    	  
	    	  String tmpstr0;
	    	  String tmpstr1;
	    	  String tmpstr2;
	    	   tmpstr0=tmpstr;
	    	  
	    	  // datalen counts hex characters here, so 16 means one block and 32 means two.
	    	  if(datalen==16) return tmpstr0;

	    	        tmpstr=DESAlgo(lkey,DataByte.substring(16, 32),ProFlag).substring(0,16).toUpperCase();
	    	          tmpstr=DESAlgo(mkey,tmpstr.substring(0,16),!ProFlag).substring(0,16).toUpperCase();
	    	         tmpstr=DESAlgo(rkey,tmpstr.substring(0,16),ProFlag).substring(0,16).toUpperCase();
	    	   
	    	          tmpstr1=tmpstr;
	    	   
	   	           if(datalen==32) return tmpstr0+tmpstr1;

    	   
	    	        tmpstr=DESAlgo(lkey,DataByte.substring(32, 48),ProFlag).substring(0,16).toUpperCase();
	  	        tmpstr=DESAlgo(mkey,tmpstr.substring(0,16),!ProFlag).substring(0,16).toUpperCase();
	  	        tmpstr=DESAlgo(rkey,tmpstr.substring(0,16),ProFlag).substring(0,16).toUpperCase();
	  	        tmpstr2=tmpstr;
    	   
    	   
    	        
    	        return tmpstr0+tmpstr1+tmpstr2;

	      }catch(Exception e){
	    	  LogUtil.log(e,e.getMessage(),"err");
	    	  throw e;
	      }
		}
    /**
     * Builds an 8-byte PIN block of length byte, PIN digits and F padding, XORs it with account
     * digits, and encrypts it with ZPK. The PIN must be 4 to 12 characters and the account number
     * 12 to 30.
     */
    public String  UnionEncryptPin(String ZPK,String plainPin,String accNo) throws Exception
    {
		if(plainPin.length()<4||plainPin.length()>12||accNo.length()<12||accNo.length()>30)
			throw new Exception("参数长度错误.");
		//取银行卡号
		int len=accNo.length();
       	String CardNo16="";	
    	// Longer account numbers give the 12 digits before their last one: 1234567890123456 yields
    	// CardNo16 0000456789012345. An account number of exactly 12 characters is used whole.
    	if(len>12) {
    		CardNo16="0000"+accNo.substring(len-13,len-1);
    	}else{
    		CardNo16="0000"+accNo;
    	}
    	byte[] acc=null;	    	
        acc = Hex.decode(CardNo16);
        
        //取密码
        len=plainPin.length();
        String tt="";
        // Pads to 14 hex digits so that, after the length byte, the field fills 8 bytes; PIN
        // 123456 becomes 123456FFFFFFFF.
        for(int i=0;i<14-len;i++) tt+="F";
        String password16=plainPin+tt;
        byte[] pass = null;
        pass = Hex.decode(password16);
        //生成pinblock
        byte[] pinblock=new byte[8];
        pinblock[0]=(byte)(len);
        System.arraycopy(pass, 0, pinblock, 1, 7);
        
    	// For the example, 06123456FFFFFFFF XOR 0000456789012345 gives 0612713176FEDCBA before
    	// encryption.
    	for(int i=0;i<8;i++) acc[i]^=pinblock[i];
    	
       	String resstr1=null;
		resstr1=new String(TDESAlgo(ZPK,acc,true));
		return resstr1.toUpperCase();
    }


    /**
     * Reverses UnionEncryptPin: plainPin here is the 16-hex-character encrypted block, and the
     * same account digits must be supplied.
     */
    public String  UnionDecryptPin(String ZPK2,String plainPin,String accNo) throws Exception
    {
		if(plainPin.length()!=16 || accNo.length()<12||accNo.length()>30)
			throw new Exception("参数长度错误.");
		
		int len=accNo.length();
       	String CardNo16="";	
    	if(len>12) {
    		CardNo16="0000"+accNo.substring(len-13,len-1);
    	}else{
    		CardNo16="0000"+accNo;
    	}
    	
    	byte[] acc=null;	    	
        acc = Hex.decode(CardNo16);

        byte[] pass = null;
        pass = Hex.decode(plainPin);
        //生成pinblock
        byte[] pinblock=Hex.decode(TDESAlgo(ZPK2,pass,false));
             
        //acc=pinblock_bj  XOR  CardNo16   	   		
	
    	for(int i=0;i<8;i++) acc[i]^=pinblock[i];
	
    
	String resstr="";
	// The account field begins with a zero byte, so the XOR leaves the PIN length in acc[0]. The
	// PIN is the next len hex digits; 06123456FF... yields 123456.
	len=(int)acc[0];
	resstr=new String(Hex.encode(acc)).substring(2,len+2);
	return resstr;
    }
    
    
    /**
     * Round trip: encrypts PIN 123456 under a 32-character two-part key, then decrypts it with the
     * same key and account number.
     */
    public static void main(String[] args){
    	SoftHsmAPI tt=new SoftHsmAPI();
    	try{
    		  String s=tt.UnionEncryptPin("1BDE23CD123456ABCDEF456ABEF1BCF1", "123456","1234567890123456");
    		  System.out.println("encryptPin:"+s);
    		  System.out.println("clearPin:"+tt.UnionDecryptPin("1BDE23CD123456ABCDEF456ABEF1BCF1", s,"1234567890123456"));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
