/*
 * Tests the recorder's push and pop bookkeeping and the three kinds of result per type: slowest
 * calls, call counts and calls still running. It also tests the clear methods, the global on/off
 * switch and closing a single type. Results are filled in asynchronously by a worker, so each test
 * records a marker and waits for it before it asserts. Each test registers the built-in types open
 * and opens statistics, and closing afterwards clears the results.
 */
package com.peldelia.common.statistic.impl;

import static com.allavan.common.statistic.StatisticTestSupport.await;
import static com.allavan.common.statistic.StatisticTestSupport.names;
import static com.peldelia.common.statistic.impl.StatisticControl2_Bak.getRunCount;
import static com.peldelia.common.statistic.impl.StatisticControl2_Bak.getRunTime;
import static com.peldelia.common.statistic.impl.StatisticControl2_Bak.getRunningObjects;
import static com.peldelia.common.statistic.impl.StatisticControl2_Bak.pop;
import static com.peldelia.common.statistic.impl.StatisticControl2_Bak.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTestSupport;
import com.allavan.common.statistic.StatisticTypeManager;
import com.peldelia.ext.common.statistic.PageflowStatisticMessage;
import com.peldelia.ext.common.statistic.ServiceStatisticMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatisticControl2_BakTest {

	@BeforeEach
	void open() {
		StatisticTestSupport.registerOpenTypes();
		StatisticControl2_Bak.openStatistic();
	}

	@AfterEach
	void close() {
		StatisticControl2_Bak.closeStatistic();
	}

	/**
	 * Sleeping between push and pop makes the execute time at least the given number of ms.
	 */
	private static void record(StatisticMessage message, long millis) throws InterruptedException {
		push(message);
		Thread.sleep(millis);
		pop();
	}

	/**
	 * Records a marker call and waits until the worker has handled it, and so all queued before it.
	 */
	private static void awaitWorker() throws InterruptedException {
		StatisticMessage marker = new StatisticMessage("marker", "Bizflow");
		record(marker, 0);
		// Messages are handled in order, so once the marker shows up in the Bizflow run-time list,
		// every call recorded before it has been handled.
		await(() -> getRunTime("Bizflow").contains(marker));
	}

	@Test
	void recordsAndAnswersSlowestFrequentAndRunningCalls() throws Exception {
		// With room for two entries, the 5, 60 and 30 ms calls leave "slow" and "middle", and
		// "fast" is dropped.
		StatisticTypeManager.getInstance().setQueueLength("Sql", 2);
		record(new PageflowStatisticMessage("order", "Pageflow", "list"), 0);
		// This submit stays pushed across all three SQL calls, so it lasts at least 95 ms. That is
		// longer than the slowest SQL call, which the first-entry check below relies on.
		push(new PageflowStatisticMessage("order", "Pageflow", "submit"));
		record(new StatisticMessage("fast", "Sql"), 5);
		record(new StatisticMessage("slow", "Sql"), 60);
		record(new StatisticMessage("middle", "Sql"), 30);
		pop();
		// This second submit gives it a count of 2, ahead of list's 1.
		record(new PageflowStatisticMessage("order", "Pageflow", "submit"), 0);
		push(new ServiceStatisticMessage("orderService", "Service", "save"));
		awaitWorker();

		assertEquals(Arrays.asList("slow", "middle"), names(getRunTime("Sql")));
		// The count list is capped by the same queue length: three SQL names, but two entries.
		assertEquals(2, getRunCount("Sql").size());
		assertTrue(getRunTime("Pageflow").get(0).getExecuteTime() > getRunTime("Sql").get(0).getExecuteTime());
		List<StatisticMessage> pageflows = getRunCount("Pageflow");
		assertEquals(2, pageflows.size());
		assertEquals("list", ((PageflowStatisticMessage) pageflows.get(1)).getAction());
		assertEquals(2, pageflows.get(0).getCount());
		assertEquals(1, getRunningObjects("Service").size());
		pop();
		awaitWorker();
		assertTrue(getRunningObjects("Service").isEmpty());
	}

	@Test
	void clearsEachKindOfResultForOneTypeOrAll() throws Exception {
		// Both outer calls stay pushed, and only the select is popped before the checks.
		push(new ServiceStatisticMessage("orderService", "Service", "save"));
		push(new PageflowStatisticMessage("order", "Pageflow", "edit"));
		record(new StatisticMessage("select", "Sql"), 0);
		awaitWorker();

		// Clearing by execute time leaves the count list alone, and clearing by frequency leaves
		// the run-time list alone.
		StatisticControl2_Bak.clearByExecuteTime("Sql");
		assertTrue(getRunTime("Sql").isEmpty());
		assertEquals(1, getRunCount("Sql").size());
		StatisticControl2_Bak.clearByFrequency("Sql");
		assertTrue(getRunCount("Sql").isEmpty());
		// After the count list has been cleared, counting starts again at 1.
		record(new StatisticMessage("select", "Sql"), 0);
		awaitWorker();
		assertEquals(1, getRunCount("Sql").get(0).getCount());
		StatisticControl2_Bak.clearRunningObjects("Service");
		assertTrue(getRunningObjects("Service").isEmpty());
		assertEquals(1, getRunningObjects("Pageflow").size());
		StatisticControl2_Bak.clearRunningObjects();
		assertTrue(getRunningObjects("Pageflow").isEmpty());

		// Bizflow holds only the markers, and clearing one type leaves the others.
		StatisticControl2_Bak.clear("Bizflow");
		assertTrue(getRunTime("Bizflow").isEmpty() && getRunCount("Bizflow").isEmpty());
		// The Service call has not been popped, yet it already has a count entry.
		assertEquals(1, getRunCount("Service").size());
		StatisticControl2_Bak.clear();
		assertTrue(getRunCount("Service").isEmpty());
		// These pops match the two pushes left open at the start.
		pop();
		pop();
	}

	@Test
	void recordsNothingWhileSwitchedOffOrForAClosedType() throws Exception {
		assertTrue(StatisticControl2_Bak.isStatisticOpen());
		// A call made while the switch is off is never recorded, so only "on" appears.
		StatisticControl2_Bak.setStatisticOpen(false);
		assertFalse(StatisticControl2_Bak.isStatisticOpen());
		record(new StatisticMessage("off", "Sql"), 0);
		StatisticControl2_Bak.setStatisticOpen(true);
		record(new StatisticMessage("on", "Sql"), 0);
		// Service is closed before its push, so the inner service call is not recorded, and the
		// outer page flow stays the only running call.
		StatisticTypeManager.getInstance().close("Service");
		PageflowStatisticMessage outer = new PageflowStatisticMessage("order", "Pageflow", "save");
		push(outer);
		record(new ServiceStatisticMessage("orderService", "Service", "save"), 0);
		awaitWorker();
		assertEquals(Collections.singletonList(outer), getRunningObjects("Pageflow"));
		assertEquals(Collections.singletonList("on"), names(getRunTime("Sql")));
		assertTrue(getRunCount("Service").isEmpty());

		// Closing also empties the results.
		close();
		assertFalse(StatisticControl2_Bak.isStatisticOpen());
		assertTrue(getRunTime("Sql").isEmpty());
	}
}
