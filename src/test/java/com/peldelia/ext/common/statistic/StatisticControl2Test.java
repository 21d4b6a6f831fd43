/*
 * Tests the recorder in the same way: nested calls timed on their own thread, pops paired with the
 * pushing thread, closed types skipped, and slowest-first and most-frequent-first lists capped by
 * the queue length. It also covers running calls, clearing, and closing then reopening. Each test
 * opens statistics on the freshly registered built-in types. After each test, statistics are
 * closed and the test waits until no worker thread is left.
 */
package com.peldelia.ext.common.statistic;

import static com.allavan.common.statistic.StatisticTestSupport.await;
import static com.allavan.common.statistic.StatisticTestSupport.names;
import static com.peldelia.ext.common.statistic.StatisticControl2.getRunCount;
import static com.peldelia.ext.common.statistic.StatisticControl2.getRunTime;
import static com.peldelia.ext.common.statistic.StatisticControl2.getRunningObjects;
import static com.peldelia.ext.common.statistic.StatisticControl2.pop;
import static com.peldelia.ext.common.statistic.StatisticControl2.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTestSupport;
import com.allavan.common.statistic.StatisticTypeManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatisticControl2Test {

	@BeforeEach
	void open() {
		StatisticTestSupport.registerOpenTypes();
		StatisticControl2.openStatistic();
	}

	@AfterEach
	void close() throws InterruptedException {
		StatisticControl2.closeStatistic();
		// A bounded wait, failing after about 2 s.
		StatisticTestSupport.awaitWorkerEnd(StatisticControl2.StatisticThread.class);
	}

	private static void record(StatisticMessage message, long millis) throws InterruptedException {
		push(message);
		Thread.sleep(millis);
		pop();
	}

	/**
	 * Records a marker call and waits until the worker has handled it, and so all queued before it.
	 */
	private static void awaitWorker() throws InterruptedException {
		// The same marker wait as in the other recorder test.
		StatisticMessage marker = new StatisticMessage("marker", "Bizflow");
		record(marker, 0);
		await(() -> getRunTime("Bizflow").contains(marker));
	}

	private static StatisticMessage sql(String name) {
		return new StatisticMessage(name, "Sql");
	}

	@Test
	void closingStopsAndClearsAndReopeningRecordsAgain() throws Exception {
		assertTrue(StatisticControl2.isStatisticOpen());
		record(sql("before"), 0);
		awaitWorker();
		assertEquals(1, getRunTime("Sql").size());

		// close() here also waits for the old worker to end before anything is recorded again.
		close();
		assertFalse(StatisticControl2.isStatisticOpen());
		assertTrue(getRunTime("Sql").isEmpty());
		// This call is made while closed, so it must not appear after reopening. Only "after" is
		// expected.
		record(sql("closed"), 0);

		StatisticControl2.openStatistic();
		record(sql("after"), 0);
		awaitWorker();
		assertEquals(Collections.singletonList("after"), names(getRunTime("Sql")));
		assertEquals(Collections.singletonList("after"), names(getRunCount("Sql")));
	}

	@Test
	void pairsNestedCallsOnTheCallingThread() throws Exception {
		// The page flow spans the 5 ms SQL call plus 60 ms more, so its execute time must exceed
		// the inner one's.
		push(new PageflowStatisticMessage("order", "Pageflow", "submit"));
		record(sql("inner"), 5);
		Thread.sleep(60);
		pop();

		awaitWorker();
		assertTrue(getRunTime("Pageflow").get(0).getExecuteTime() > getRunTime("Sql").get(0).getExecuteTime());
	}

	@Test
	void pairsEachPopWithItsOwnThreadsPush() throws Exception {
		// The latches force the order: other pushes, then main pushes, then other pops. If a pop
		// closed the latest push from any thread, other's pop would close "main".
		CountDownLatch pushed = new CountDownLatch(1);
		CountDownLatch mainPushed = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			push(sql("other"));
			pushed.countDown();
			try {
				mainPushed.await();
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			pop();
		});
		other.start();
		pushed.await();
		push(sql("main"));
		mainPushed.countDown();
		other.join();
		Thread.sleep(60);
		pop();

		awaitWorker();
		// Main lasts at least 60 ms and other about 5 ms, so slowest first gives main, then other.
		assertEquals(Arrays.asList("main", "other"), names(getRunTime("Sql")));
	}

	@Test
	void doesNotRecordATypeClosedBeforeItsPush() throws Exception {
		// Sql is closed before its push. The page flow's pop must still close the page flow, which
		// leaves nothing running.
		StatisticTypeManager.getInstance().close("Sql");
		push(new PageflowStatisticMessage("order", "Pageflow", "submit"));
		record(sql("hidden"), 0);
		pop();

		awaitWorker();
		assertEquals(1, getRunTime("Pageflow").size());
		assertTrue(getRunTime("Sql").isEmpty() && getRunCount("Sql").isEmpty());
		assertTrue(getRunningObjects("Pageflow").isEmpty());
	}

	@Test
	void listsTheSlowestCallsFirstUpToTheQueueLength() throws Exception {
		StatisticTypeManager.getInstance().setQueueLength("Sql", 2);
		record(sql("fast"), 5);
		record(sql("slow"), 60);
		record(sql("middle"), 30);

		awaitWorker();
		assertEquals(Arrays.asList("slow", "middle"), names(getRunTime("Sql")));
	}

	@Test
	void countsCallsPerNameAndActionOrMethodMostFrequentFirst() throws Exception {
		// Counts are keyed by name plus action: cancel 3, submit 2 and list 1. With room for two,
		// list is dropped.
		StatisticTypeManager.getInstance().setQueueLength("Pageflow", 2);
		String[] actions = { "list", "submit", "cancel", "submit", "cancel", "cancel" };
		for (String action : actions) {
			record(new PageflowStatisticMessage("order", "Pageflow", action), 0);
		}
		String[] methods = { "find", "save", "save" };
		for (String method : methods) {
			record(new ServiceStatisticMessage("orderService", "Service", method), 0);
		}

		awaitWorker();
		List<StatisticMessage> pageflows = getRunCount("Pageflow");
		assertEquals(Arrays.asList("ordercancel", "ordersubmit"), names(pageflows));
		assertEquals(3, pageflows.get(0).getCount());
		assertEquals(2, pageflows.get(1).getCount());
		// Service keeps the default length of 50, so save (2) and find (1) both stay.
		assertEquals(Arrays.asList("orderServicesave", "orderServicefind"), names(getRunCount("Service")));
	}

	@Test
	void listsCallsInProgressWithTheirElapsedTime() throws Exception {
		push(new ServiceStatisticMessage("orderService", "Service", "save"));
		awaitWorker();
		assertEquals(1, getRunningObjects("Service").size());
		// A later read gives a larger elapsed time, so the value reflects the time of the read.
		long elapsed = getRunningObjects("Service").get(0).getElapsedTime();
		Thread.sleep(20);
		assertTrue(getRunningObjects("Service").get(0).getElapsedTime() > elapsed);

		pop();
		awaitWorker();
		assertTrue(getRunningObjects("Service").isEmpty());
		// After the pop, the call moves from the running list to the run-time list.
		assertEquals(1, getRunTime("Service").size());
	}

	@Test
	void clearsOneTypeOrAll() throws Exception {
		push(new PageflowStatisticMessage("order", "Pageflow", "submit"));
		record(sql("select"), 0);
		awaitWorker();

		StatisticControl2.clear("Sql");
		assertTrue(getRunTime("Sql").isEmpty() && getRunCount("Sql").isEmpty());
		// Clearing Sql leaves other types, including the running page flow.
		assertEquals(1, getRunningObjects("Pageflow").size());

		// Clearing everything also empties running objects and counts.
		StatisticControl2.clear();
		assertTrue(getRunningObjects("Pageflow").isEmpty() && getRunCount("Pageflow").isEmpty());
		// This pop matches the page flow push still open from the start.
		pop();
	}
}
