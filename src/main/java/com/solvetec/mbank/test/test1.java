/*
 * Builds a 16-flag status string of "0"s, setting index 11 to "1" unless mbs_num begins with "16".
 */
package com.solvetec.mbank.test;

public class test1
{
	public static void main(String[] args)
	{
		String mbs_num = "18000000";
		String[] status = new String[16];
		for(int i = 0; i<status.length; i++)
		{
		   status[i] = "0";
		}
		String newOrOld = mbs_num.substring(0, 2);
		System.err.println(newOrOld);
		// With "18000000" the prefix is "18", so the output is 0000000000010000.
		if(!newOrOld.equals("16"))
		{
		   status[11] = "1";	   
		}
		String user_status = "";
		for(int i = 0; i<status.length; i++)
		{
		   user_status = user_status.concat(status[i]);
		}
		System.err.println(user_status);
	}
}
