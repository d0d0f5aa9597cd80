/*
 * Binds SendToBankByC to a native library whose name is read from configuration when the class is
 * first initialized.
 */
package com.solvetec.mbank.bankfunc;

import com.solvetec.platform.config.SystemConfigUtil;

public class ConnectToBankByC {
	public static native int SendToBankByC(String SendPackage, BankDownMsgByC downMsg);
	static{
		System.loadLibrary(SystemConfigUtil.getConfigValue("SystemConfig.mBank.bankConfig.CLinkerName").trim());
	}
}
