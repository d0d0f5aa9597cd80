/*
 * Base for queue message handlers: a subclass receives each message's content map through execute.
 */
package com.solvetec.flow.control.sms;

import java.util.Map;

/**
 * 消息队列的处理服务: 每条消息调用一次 execute。
 */
public abstract class MQMessageService {

	public abstract void execute(Map<String, Object> content);
}
