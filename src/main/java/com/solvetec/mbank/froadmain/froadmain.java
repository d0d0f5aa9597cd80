/*
 * Boots the process and runs its lifecycle from the command line. A static block puts every jar
 * under WORKDIR/lib on the class path and loads the system config before any other code runs. Run
 * state lives in a text file under WORKDIR/config named after a task. The constructors write
 * "start" to it, SpStop writes "stop", and isRun reads its first line back, so the manager loop
 * and the separate start and stop processes coordinate only through that file. SpRun and SpStop
 * walk the same config tree of types and child types: SpRun starts BaseAction classes, and SpStop
 * connects to the ports of listening ones on localhost.
 */
package com.solvetec.mbank.froadmain;

import com.solvetec.mbank.flowControl.FlowControlUtil;
import com.solvetec.mbank.pubfunc.Global;
import com.solvetec.mbank.smsSecurity.CardSecurity;
import com.solvetec.platform.base.BaseAction;
import com.solvetec.platform.base.TaskAction;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.database.connection.DBConnection;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.security.GenerateKeyRSA;
import com.solvetec.platform.security.RSAEncrypt;
import com.solvetec.platform.utils.ClassLoaderUtil;
import com.solvetec.platform.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.interfaces.RSAPrivateKey;
import java.sql.Connection;

import org.apache.commons.codec.binary.Base64;

/**
 * 启动主类
 * 
 * 
 */
public class froadmain {
	static {
		// An unset WORKDIR becomes user.dir plus a separator and is stored back as a system
		// property, so the constructor, SpStop, isRun and key loading all build paths from the
		// same value.
		String workdir = System.getProperty("WORKDIR");
		if (workdir == null || workdir.isEmpty()) {
			workdir = System.getProperty("user.dir") + File.separator;
			System.setProperty("WORKDIR", workdir);
		}
		String Path = workdir+File.separator+"lib";
		File file = new File(Path);
		File files[] = file.listFiles();
		for (int i = 0; i < files.length; i++) 
		{
			// The name check ignores case, so a file named A.JAR is added too; other files in lib
			// are skipped.
			if(files[i].getName().toLowerCase().endsWith(".jar"))
			{
				ClassLoaderUtil.addClassPath(new File(file.getPath()+File.separator+files[i].getName())); 
			}
        } 
		// Config is loaded once here, so every constructor and static method below can call
		// getConfigValue without loading it first.
		SystemConfigUtil.LoadSystemConfig();
	}
	public froadmain() {
		// RunControl is the file that isRun() with no argument reads and that SpStop maps the
		// "froadqz" task onto.
		this("RunControl");
	}
	public froadmain(String taskName) {
		//创建启动控制文件，记录当前多是否为启动状态！
		StringBuffer path=new StringBuffer();
		path.append(System.getProperty("WORKDIR"));
		path.append(File.separator).append("config");
		path.append(File.separator).append(taskName);
		path.append(".txt");
		File file = new File(path.toString());
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				LogUtil.logError(e,e.getMessage(),"err");
			}
		}
		PrintWriter pw = null;
		try {
			// FileWriter without the append flag truncates the file, so an earlier "stop" is
			// replaced by "start"; FlowControlUtil.init runs only if this writer opened, since it
			// sits in the same try.
			pw = new PrintWriter(new FileWriter(file.getPath()));
			pw.write("start");
			pw.flush();
			//初始化流控
			FlowControlUtil.init();
		} catch (FileNotFoundException e) {
			LogUtil.logError(e,e.getMessage(),"err");
		} catch (IOException e) {
			LogUtil.logError(e,e.getMessage(),"err");
		}finally{
			if(pw!=null) pw.close();
		}
	}
	
	public void SpRun(){
		// "froadqz" is matched against the project's type list; its control file is RunControl,
		// not froadqz.txt.
		SpRun("froadqz");
	}
	/**
	 * 运行主程序
	 */
	public void SpRun(String taskName) {
		try {
			// Keys are composed from project.name: with a name of P, the type list comes from
			// "SystemConfig.P[type]" as a comma-separated list such as "froadqz,TimerTask".
			String type = SystemConfigUtil.getConfigValue("SystemConfig."
					+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "[type]");
			String childType = null;
			String btype[] = type.split(",");
			BaseAction action = null;
			for (int i = 0; i < btype.length; i++) {
				// The match is exact and case-sensitive; a task name missing from the list starts
				// nothing.
				if(btype[i].equals(taskName)){
					childType = SystemConfigUtil.getConfigValue("SystemConfig."
							+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + btype[i] + "[type]");
					// A blank child list skips the type without error.
					if (childType.trim().length() > 0) {
						String bchildType[] = childType.split(",");
						for (int j = 0; j < bchildType.length; j++) {
							// For type froadqz and child a, the flag key is
							// "SystemConfig.P.froadqz.a.main[start]", and only a value of y, in
							// either case, starts that child.
							if ((SystemConfigUtil.getConfigValue("SystemConfig."
									+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + btype[i] + "." + bchildType[j] + ".main[start]"))
									.equalsIgnoreCase("y")) {
								LogUtil.log(btype[i] + "." + bchildType[j] + "启动！", "infos");
								// The class named by the ".main" key must have a public
								// no-argument constructor and be a BaseAction; otherwise the
								// exception ends the loop.
								action = (BaseAction) Class
										.forName(
												SystemConfigUtil.getConfigValue("SystemConfig."
														+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + btype[i] + "." + bchildType[j]
														+ ".main")).newInstance();
								// The action receives its "type.child" name before start so it can
								// identify itself.
								action.setActionName(btype[i] + "." + bchildType[j]);
								action.start();
							}
						}
					}
				}
				
			}

		} catch (Exception e) {
			// The whole walk sits in one try, so a single failure keeps all later children from
			// starting.
			LogUtil.logError(e, e.getMessage(), "err");
		}
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			LogUtil.log("启动时请传入启动类型[start or stop]。", "infos");
		} else {
			// args[0] picks the mode, compared without regard to case.
			if (args[0].toLowerCase().equalsIgnoreCase("manager")) {
				LogUtil.log("手机银行管理进程启动 ...", "infos");
				// The manager runs the start script and waits for it to exit. If RunControl still
				// reads "start", the exit was not requested, so it runs the stop script and
				// restarts after 5 seconds; otherwise it exits.
				while (true) {
					try {
						Process p = Runtime.getRuntime().exec(
								SystemConfigUtil.getConfigValue("SystemConfig.project.cmd.startsh").trim());
						// Each output pipe of the child, error and standard, gets its own
						// OutStream thread before waitFor is called.
						OutStream out = new OutStream(p, p.getErrorStream());
						out.start();
						out = new OutStream(p, p.getInputStream());
						out.start();
						p.waitFor();
						if (isRun()) {
							LogUtil.log("主进程监测到手机银行业务系统退出", "infos");
							p = Runtime.getRuntime().exec(
									SystemConfigUtil.getConfigValue("SystemConfig.project.cmd.stopsh").trim());
							out = new OutStream(p, p.getErrorStream());
							out.start();
							out = new OutStream(p, p.getInputStream());
							out.start();
							p.waitFor();
						} else {
							LogUtil.log("手机银行管理进程正在退出 ...", "infos");
							System.exit(0);
						}
						Thread.sleep(5000);
						LogUtil.log("正在重新启动 ...", "infos");
					} catch (Exception e) {
						// An exception skips the 5-second sleep, so the loop retries at once.
						LogUtil.log(e, e.getMessage(), "err");
					}
				}
			} else if (args[0].toLowerCase().equalsIgnoreCase("start")) {
				// Start is refused while RunControl reads "start".
				if (!isRun()) {
					// Constructing writes "start" to RunControl before any check, which is why
					// each failure path below calls SpStop to write "stop" back.
					froadmain manager = new froadmain();
					LogUtil.log("正在测试数据库连接.......", "infos");
					Connection conn=null;
					// The connection serves only as a probe and is closed straight away.
					if(!(((conn=DBConnection.getConnection())==null)))
					{
						
					}
					else
					{
						LogUtil.log("获取数据库连接失败！！！", "infos");
						SpStop();
						return;
					}
					try {
						DBConnection.closeConnection(conn);
					} catch (Exception e) {
						LogUtil.logError(e, e.getMessage(), "err");
						SpStop();
						return;
					}
					LogUtil.log("正在测试数据库连接完成", "infos");
					LogUtil.log("正在读取系统主密钥.....", "infos");
					RSAPrivateKey private_key=null;
					RSAEncrypt rsa=new RSAEncrypt();
		    		try 
		    		{
		    			// The private key file under WORKDIR named by keyname decrypts the
		    			// hex-encoded mainkey; the result is hex-encoded again and stored as bytes
		    			// in CardSecurity.mobileKey.
		    			private_key = GenerateKeyRSA.getPrivateKeyByFileObject(System.getProperty("WORKDIR")+File.separator+SystemConfigUtil.getConfigValue("SystemConfig.System.keyname"));
		    			CardSecurity.mobileKey=Tools.byteArrayToHexString(rsa.decrypt(private_key, Tools.String2Hexbyte(SystemConfigUtil.getConfigValue("SystemConfig.System.mainkey")))).getBytes();
		    			//支付密钥
		    			RSAEncrypt rsa1=new RSAEncrypt();
			    		// The second and third keys follow another pattern: a Base64 config value
			    		// is decrypted with its own private key file and stored as a String.
			    		RSAPrivateKey private_zfkey = GenerateKeyRSA.getPrivateKeyByFileObject(System.getProperty("WORKDIR")+File.separator+SystemConfigUtil.getConfigValue("SystemConfig.System.zfbskeyname"));
			    		byte[] smwj = SystemConfigUtil.getConfigValue("SystemConfig.System.zfbskey").getBytes();
			    		byte[] smj=Base64.decodeBase64(smwj);
			    		// This inner try catches any Exception from decryption, while the outer
			    		// catches only IOException and ClassNotFoundException from key loading.
			    		try 
			    		{
			    			LogUtil.log("获取支付宝对私密钥==","infos");
			    			String filesm = new String(rsa1.decrypt(private_zfkey, smj));
			    			CardSecurity.zfbsKey=filesm;
			    			LogUtil.log("获取支付宝对私密钥==","infos");
			    		}
			    		catch (Exception e) 
			    		{
			    			LogUtil.logError(e, e.getMessage(), "err");
							LogUtil.log("获取支付宝对私密钥异常,不能启动!","infos");
							SpStop();
							return;
			    		}
			    		
			    		RSAEncrypt rsa2=new RSAEncrypt();
			    		RSAPrivateKey private_zfkey2 = GenerateKeyRSA.getPrivateKeyByFileObject(System.getProperty("WORKDIR")+File.separator+SystemConfigUtil.getConfigValue("SystemConfig.System.zfbgkeyname"));
			    		byte[] gmwj = SystemConfigUtil.getConfigValue("SystemConfig.System.zfbgkey").getBytes();
			    		byte[] gmj=Base64.decodeBase64(gmwj);
			    		try 
			    		{
			    			LogUtil.log("获取支付宝对公密钥==","infos");
			    			String filegm = new String(rsa2.decrypt(private_zfkey2, gmj));
			    			CardSecurity.zfbgKey=filegm;
			    			LogUtil.log("获取支付宝对公密钥==","infos");
			    		}
			    		catch (Exception e) 
			    		{
			    			LogUtil.logError(e, e.getMessage(), "err");
							LogUtil.log("获取支付宝对公密钥异常,不能启动!","infos");
							SpStop();
							return;
			    		}
		    		} 
		    		catch (IOException e) 
		    		{
		    			LogUtil.logError(e, e.getMessage(), "err");
		    			LogUtil.log("获取主密钥异常,不能启动!","infos");
		    			SpStop();
		    			return;
					} 
		    		catch (ClassNotFoundException e) 
		    		{
		    			LogUtil.logError(e, e.getMessage(), "err");
		    			LogUtil.log("获取主密钥异常,不能启动!","infos");
		    			SpStop();
		    			return;
					}
		    		LogUtil.log("正在读取系统主密钥完成", "infos");
					// Actions start only after all three keys are in CardSecurity; the heartbeat
					// thread starts after SpRun returns.
					manager.SpRun();
					new HeartBeatThread(1).start();
				} else {
					LogUtil.log("系统已经为启动状态，请先执行停止命令", "infos");
				}
			} else if (args[0].toLowerCase().equalsIgnoreCase("autoStart")) {
				// autoStart uses its own TimerTask control file and type, so its state is tracked
				// apart from the main start.
				if (!isRun("TimerTask")) {
					new froadmain("TimerTask").SpRun("TimerTask");
				} else {
					LogUtil.log("系统已经为启动状态，请先执行停止命令", "infos");
				}
			} else if (args[0].toLowerCase().equalsIgnoreCase("stop")) {
				SpStop();
			}else if (args[0].toLowerCase().equalsIgnoreCase("autoStop")) {
				SpStop("TimerTask");
			} else if (args[0].toLowerCase().equalsIgnoreCase("TaskAction")) {
				try {
					// This mode expects a class name in args[1]; the task gets level 1 before
					// starting.
					TaskAction task= (TaskAction)Class.forName(args[1]).newInstance();
					task.setLevel(1);
					task.start();
				} catch (InstantiationException e) {
					LogUtil.log(e, e.getMessage(), "err");
				} catch (IllegalAccessException e) {
					LogUtil.log(e, e.getMessage(), "err");
				} catch (ClassNotFoundException e) {
					LogUtil.log(e, e.getMessage(), "err");
				}
			} else {
				// Any other mode is only logged.
				LogUtil.log("传入启动类型[" + args[0] + "]不明确,必须为[start or stop]。", "infos");
			}
		}
	}
	
	/**
	 * 停止控制
	 */
	public static void SpStop() {
		SpStop("froadqz");
	}
	/**
	 * Writes "stop" to the task's control file, then connects to and closes the port of each
	 * started child whose action is "listen"; a failed connection is ignored.
	 */
	public static void SpStop(String taskName) {
		StringBuffer path=new StringBuffer();
		path.append(System.getProperty("WORKDIR"));
		path.append(File.separator).append("config");
		// "froadqz" maps to RunControl so that it matches isRun() and the default constructor.
		path.append(File.separator).append(("froadqz".equals(taskName))?"RunControl":taskName);
		path.append(".txt");
		File file = new File(path.toString());
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				LogUtil.logError(e,e.getMessage(),"err");
			}
		}
		PrintWriter pw;
		try {
			pw = new PrintWriter(new FileWriter(file.getPath()));
			pw.write("stop");
			pw.close();
			/**退出项目主线程*/
			String type = SystemConfigUtil.getConfigValue("SystemConfig."
					+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "[type]");
			String childType = null;
			String btype[] = type.split(",");
			for (int i = 0; i < btype.length; i++) {
				if(btype[i].equals(taskName)){
					childType = SystemConfigUtil.getConfigValue("SystemConfig."
							+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + btype[i] + "[type]");
					if (childType.trim().length() > 0) {
						String bchildType[] = childType.split(",");
						for (int j = 0; j < bchildType.length; j++) {
							
								
							if ((SystemConfigUtil.getConfigValue("SystemConfig."
									+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + btype[i] + "." + bchildType[j] + ".main[start]"))
									.equalsIgnoreCase("y")) {
								// Children with any other action get no signal here beyond the
								// control file.
								if (SystemConfigUtil.getConfigValue("SystemConfig."
										+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + btype[i] + "." + bchildType[j] + ".main[action]").equalsIgnoreCase("listen")) {
									try {
						                // The port comes from the child's main[port] key; a bad
						                // number is swallowed by the inner catch like a refused
						                // connection.
						                Socket s = new Socket("127.0.0.1", Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig."
												+ SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + btype[i] + "." + bchildType[j] + ".main[port]")));
						                s.close();
						            } catch (Exception e) {}
								}
							}
						}
					}
				}
				
			}

		} catch (FileNotFoundException e) {
			LogUtil.logError(e,e.getMessage(),"err");
		} catch (NumberFormatException e) {
			LogUtil.logError(e,e.getMessage(),"err");
		}catch (Exception e) {
			LogUtil.logError(e,e.getMessage(),"err");
		}
	}

	public static boolean isRun() {
		return isRun("RunControl");
	}
	/**
	 * Returns true only when the first line equals "start", ignoring case; a missing file, an
	 * empty file, any other text or a read error all give false.
	 */
	public static boolean isRun(String taskName) {
		StringBuffer path=new StringBuffer();
		path.append(System.getProperty("WORKDIR"));
		path.append(File.separator).append("config");
		path.append(File.separator).append(taskName);
		path.append(".txt");
		File file = new File(path.toString());
		if (!file.exists()) {
			return false;
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(file.getPath()));
			String command = br.readLine();
			br.close();
			if (command == null || command.equals("")) {
				return false;
			} else if (!command.toLowerCase().equalsIgnoreCase("start")) {
				return false;
			} else {
				return true;
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	public static void test() {
		for (int i = 0; i < 100; i++) {
			// Calls SendNote 100 times in a row with the same fixed arguments.
			Global.SendNote("13000000000", 1, "test", 0);
		}
		
	}
	
}
