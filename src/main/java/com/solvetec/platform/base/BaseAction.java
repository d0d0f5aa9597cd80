/*
 * Runs one configured action as a thread. setActionName must come before start, because run builds
 * its config key from the project name and the action name. When main[action] is listen, run
 * serves each connection accepted on main[port] on its own thread via execute, and SocketManager
 * loads the main[resp] class to handle one frame. Otherwise run starts every child TaskAction
 * whose start attribute is y. Both connection threads and task runs return leftover database
 * connections afterwards.
 */
package com.solvetec.platform.base;

import com.solvetec.mbank.froadmain.froadmain;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.pubfunc.SocketManager;
import com.solvetec.platform.utils.LogUtil;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * 主程序启动的动作: 配置 main[action]=listen 时在 main[port] 监听, 每个连接一个线程,
 * 由 execute 交给 main[resp] 响应类处理; 其它动作启动本节点下 start="y" 的定时任务(TaskAction)。
 */
public class BaseAction extends Thread {

	private String actionName;

	public void setActionName(String actionName) {
		this.actionName = actionName;
		// The thread name also appears in every LogUtil line written from this thread.
		setName(actionName);
	}

	/**
	 * 处理一个连接
	 */
	public void execute(SocketManager socket) throws Exception {
		// Subclasses may override this to wrap or replace the default handling of one connection.
		socket.StartSocket();
	}

	public void run() {
		String key = "SystemConfig." + SystemConfigUtil.getConfigValue("SystemConfig.project.name") + "." + actionName;
		if (SystemConfigUtil.getConfigValue(key + ".main[action]").equalsIgnoreCase("listen")) {
			listen(Integer.parseInt(SystemConfigUtil.getConfigValue(key + ".main[port]")),
					SystemConfigUtil.getConfigValue(key + ".main[resp]"));
		} else {
			startTasks(key);
		}
	}

	private void listen(int port, final String respClass) {
		ServerSocket server = null;
		try {
			server = new ServerSocket(port);
			LogUtil.log(actionName + "在端口[" + port + "]监听", "infos");
			// The flag is only checked between accepts. A blocked accept returns only when a
			// client connects, which is why the flag is checked again right after it.
			while (froadmain.isRun()) {
				final Socket s = server.accept();
				if (!froadmain.isRun()) {
					s.close();
					break;
				}
				// Each handler thread carries the action name. Its finally block closes the socket
				// and returns the connections taken on that thread, even when handling fails.
				new Thread(actionName) {
					public void run() {
						SocketManager socket = new SocketManager(actionName, s, respClass);
						try {
							execute(socket);
						} catch (Exception e) {
							LogUtil.log(e, e.getMessage(), "err");
						} finally {
							socket.freeSocket();
							// Connections are tracked per thread, so this has to run on the
							// handler thread itself.
							BaseDatabase.returnConnections();
						}
					}
				}.start();
			}
		} catch (Exception e) {
			LogUtil.log(e, actionName + "监听端口[" + port + "]异常", "err");
		} finally {
			try {
				if (server != null) {
					server.close();
				}
			} catch (Exception e) {
				LogUtil.log(e, e.getMessage(), "err");
			}
			LogUtil.log(actionName + "已停止", "infos");
		}
	}

	private void startTasks(String key) {
		// The task names are the child element names under the action's node, found with the
		// leading "SystemConfig." removed. Each task's own config value is the class name of a
		// TaskAction.
		for (Object name : SystemConfigUtil.getChildElement(key.substring("SystemConfig.".length()))) {
			String task = key + "." + name;
			// The main child holds the listen settings, not a task.
			if (!name.equals("main") && SystemConfigUtil.getConfigValue(task + "[start]").equalsIgnoreCase("y")) {
				try {
					TaskAction t = (TaskAction) Class.forName(SystemConfigUtil.getConfigValue(task)).newInstance();
					t.setName(name.toString());
					t.setSchedule(SystemConfigUtil.getConfigValue(task + "[time]"),
							SystemConfigUtil.getConfigValue(task + "[interval]"));
					t.start();
					LogUtil.log("定时任务[" + name + "]启动", "auto");
				} catch (Exception e) {
					// A task that fails to load or start is logged, and the loop goes on with the
					// next task.
					LogUtil.log(e, "定时任务[" + name + "]启动失败", "err");
				}
			}
		}
	}
}
