/*
 * Holds a connection through BaseDatabase. getFactorage returns an empty string for any amount
 * without querying.
 */
package com.solvetec.mbank.stksrv.stksrvdb;

import com.solvetec.platform.base.BaseDatabase;

import java.sql.Connection;

public class stk7530db extends BaseDatabase
{
	int errNum=99;
    public stk7530db(Connection conn)
    {
    	super(conn);
    }
   
   public static void main(String[] args) {
	}
   
   public String getFactorage(String tranAmt){
	   String factorage="";
	   return factorage;
   }

}
