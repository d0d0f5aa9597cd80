/*
 * Buffers message maps in a bounded queue and hands each one to a pool of worker threads, which
 * call execute on a fresh MQMessageService instance. Producers call addMqMessage, and run must be
 * called to start the workers. Each further call to run starts another processorSize threads on
 * the same queue.
 */
package com.solvetec.flow.control.sms;

import com.solvetec.platform.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 消息队列: 容量 mqSize, 由 processorSize 个处理线程取出, 交给服务类的 execute 处理。
 */
public class MQMessageProcessor implements Runnable {

	/**
	 * Holds at most mqSize messages and is shared by the producers and all workers.
	 */
	private BlockingQueue<Map<String, Object>> queue;

	private int processorSize;

	private Class<? extends MQMessageService> serviceClass;

	public MQMessageProcessor(int mqSize, int processorSize, Class<? extends MQMessageService> serviceClass) {
		this.queue = new ArrayBlockingQueue<Map<String, Object>>(mqSize);
		this.processorSize = processorSize;
		this.serviceClass = serviceClass;
	}

	/**
	 * 放入一条消息, 队列满时最多等待 waitMillis 毫秒
	 */
	public void addMqMessage(Map<String, Object> content, int waitMillis) {
		try {
			// offer waits up to waitMillis for free space; on timeout the message is logged and
			// dropped, so a full queue never blocks the caller longer than that.
			if (!queue.offer(content, waitMillis, TimeUnit.MILLISECONDS)) {
				LogUtil.log("消息队列已满, 丢弃消息" + content, "err");
			}
		} catch (InterruptedException e) {
			LogUtil.log(e, e.getMessage(), "err");
		}
	}

	public void run() {
		for (int i = 0; i < processorSize; i++) {
			Thread t = new Thread("MQProcessor" + (i + 1)) {
				public void run() {
					while (true) {
						try {
							Map<String, Object> content = queue.take();
							// A new service instance is created for every message, so the service
							// class needs a public no-argument constructor and keeps no state
							// between messages.
							serviceClass.newInstance().execute(content);
						} catch (InterruptedException e) {
							// Interruption ends this worker; any other failure is logged and the
							// loop goes on to take the next message.
							return;
						} catch (Exception e) {
							LogUtil.log(e, e.getMessage(), "err");
						}
					}
				}
			};
			// Daemon workers do not keep the JVM running.
			t.setDaemon(true);
			t.start();
		}
	}
}
