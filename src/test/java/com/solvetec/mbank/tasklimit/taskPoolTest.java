/*
 * Checks how taskPool lends tasks. returnTaskClass hands out an idle task for a date and raises
 * its use count, and releaseTaskClassState makes the task idle again. The pool grows from 10 tasks
 * to at most 20 when all are busy, and a new date restarts the counts.
 */
package com.solvetec.mbank.tasklimit;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class taskPoolTest {

	@Test
	public void takesIdleTaskWithLowestCountAndGrowsToMax() {
		taskPool tp = new taskPool("G");
		assertEquals(10, tp.getTaskVector().size());
		taskBean first = tp.returnTaskClass("20261210");
		assertEquals(1, first.getCount());
		tp.releaseTaskClassState(first);
		// 空闲任务中取使用次数最少的, 不再取刚用过的任务
		taskBean next = tp.returnTaskClass("20261210");
		assertNotSame(first, next);
		assertEquals(1, next.getCount());

		Set names = new HashSet();
		names.add(next.getTaskName());
		// With next still held, 19 more takes need 20 tasks: the 10 initial ones plus two growths
		// of 5.
		for (int i = 1; i < 20; i++) {
			taskBean tb = tp.returnTaskClass("20261210");
			assertNotNull("第" + (i + 1) + "个任务", tb);
			names.add(tb.getTaskName());
		}
		// 初始10个, 每次增加5个, 最多20个, 全忙时返回null
		assertEquals(20, names.size());
		assertEquals(20, tp.getTaskVector().size());
		assertNull(tp.returnTaskClass("20261210"));

		// Releasing first makes it the only idle task, so the next take must return it.
		tp.releaseTaskClassState(first);
		assertSame(first, tp.returnTaskClass("20261210"));
	}

	@Test
	public void newDateResetsCounts() {
		taskPool tp = new taskPool("T");
		for (int round = 0; round < 2; round++) {
			taskBean[] all = new taskBean[10];
			for (int i = 0; i < 10; i++) {
				all[i] = tp.returnTaskClass("20261210");
			}
			for (int i = 0; i < 10; i++) {
				tp.releaseTaskClassState(all[i]);
			}
		}
		// Each of the ten tasks was taken once per round, twice in all, so the next take shows 3,
		// while a new date starts again at 1.
		assertEquals(3, tp.returnTaskClass("20261210").getCount());
		assertEquals(1, tp.returnTaskClass("20261211").getCount());
	}
}
