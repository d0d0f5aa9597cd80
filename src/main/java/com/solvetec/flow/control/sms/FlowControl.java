/*
 * Caps concurrent work on each channel with one fair semaphore per channel, sized from the
 * constructor map of channel to permit count. getQueueId waits up to the configured milliseconds
 * for a permit and hands back a token object. releaseQueueId returns the permit when it is given a
 * non-null token.
 */
package com.solvetec.flow.control.sms;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 流量控制: 每个渠道有固定数量的处理位置, 取位置最多等待 eachTakeupTimeout 毫秒, 用完归还。
 */
public class FlowControl {

	/**
	 * Keys are stored exactly as given in the constructor map, but both lookups upper-case the
	 * requested channel, so only upper-case keys can ever match.
	 */
	private Map<String, Semaphore> channels = new HashMap<String, Semaphore>();

	private long eachTakeupTimeout;

	public FlowControl(Map<String, Integer> containers, Long eachTakeupTimeout) {
		for (Map.Entry<String, Integer> e : containers.entrySet()) {
			// Fair mode grants permits to waiting callers in arrival order.
			channels.put(e.getKey(), new Semaphore(e.getValue().intValue(), true));
		}
		this.eachTakeupTimeout = eachTakeupTimeout.longValue();
	}

	/**
	 * 取一个处理位置, 渠道不存在或已满(超时)时返回null
	 */
	public Object getQueueId(String channel) {
		Semaphore s = channel == null ? null : channels.get(channel.toUpperCase());
		try {
			// A fresh token comes back only when a permit was acquired. An unknown or null
			// channel, a timeout or an interrupt all give null, and the interrupt flag is restored
			// so the caller can still see it.
			if (s != null && s.tryAcquire(eachTakeupTimeout, TimeUnit.MILLISECONDS)) {
				return new Object();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	public void releaseQueueId(String channel, Object queueId) {
		Semaphore s = channel == null ? null : channels.get(channel.toUpperCase());
		// A null token means no permit was taken, so nothing is released. Each non-null token adds
		// one permit back, so each token must be released exactly once.
		if (s != null && queueId != null) {
			s.release();
		}
	}
}
