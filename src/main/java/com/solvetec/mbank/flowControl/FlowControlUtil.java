/*
 * Static holder that builds SMS flow control and a queued message processor from system
 * configuration, then queues 1900 send requests to it. init must run before sendMT1900, because
 * processor is only assigned there. The processor runs on its own thread and is built with
 * MQServiceImpl as the class that handles queued maps.
 */
package com.solvetec.mbank.flowControl;

import com.solvetec.flow.control.sms.FlowControl;
import com.solvetec.flow.control.sms.MQMessageProcessor;
import com.solvetec.mbank.util.UuidGenerator;
import com.solvetec.platform.config.SystemConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class FlowControlUtil {
	public static FlowControl control = null;
	public static Long eachTakeupTimeout = 100L;
	public static MQMessageProcessor processor = null;
	public static int executeTimes = 1000;
	public static void init(){
		Map<String,Integer> containers =new HashMap<String,Integer>();
		int channelLength = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.flowControl.channelLength"));
		String bfs="";
		// Channels are numbered from 1, so channelLength 3 reads channel1 to channel3 and stores
		// them under keys "1", "2" and "3" with their parsed integer values; a missing or
		// non-numeric value makes parseInt throw out of init.
		for (int i = 1; i <= channelLength; i++) {
			bfs =SystemConfigUtil.getConfigValue("SystemConfig.project.flowControl.channel"+i);
			containers.put((i+"").toUpperCase(), Integer.parseInt(bfs));
		}
		eachTakeupTimeout = Long.parseLong(SystemConfigUtil.getConfigValue("SystemConfig.project.flowControl.eachTakeupTimeout"));
		control = new FlowControl(containers,eachTakeupTimeout);
		
		int mqsize = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.flowControl.mqsize"));
		int processorsize = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.flowControl.processorsize"));
		executeTimes = Integer.parseInt(SystemConfigUtil.getConfigValue("SystemConfig.project.flowControl.executeTimes"));
		
		processor = new MQMessageProcessor(mqsize,processorsize,MQServiceImpl.class);
		new Thread(processor).start();
		
	}
	
	public static void sendMT1900(String mobile,String mobileType,String msg){
		HashMap<String,Object> content = new HashMap<String,Object>();
		content.put("tranCode", "1900");
		content.put("mobile", mobile);
		content.put("mobileType", mobileType);
		content.put("msg", msg);
		// Each queued message gets a freshly generated id under ThreadName.
		content.put("ThreadName",UuidGenerator.generate());
		processor.addMqMessage(content,executeTimes);
	}
}
