package com.allavan.common.statistic;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: registers the built-in types and waits, bounded, for the worker thread.
 */
public class StatisticTestSupport {

	/**
	 * Replaces whatever earlier tests registered with the four built-in types, all open.
	 */
	public static void registerOpenTypes() {
		Map<String, StatisticTypeModel> types = new HashMap<String, StatisticTypeModel>();
		for (String name : new String[] { "Bizflow", "Pageflow", "Sql", "Service" }) {
			types.put(name, new StatisticTypeModel());
		}
		StatisticTypeManager manager = StatisticTypeManager.getInstance();
		// The manager is one shared instance, and initTypes adds to what is registered, so without
		// this clear, types from earlier tests would stay.
		manager.getTypes().clear();
		manager.initTypes(types);
		manager.open();
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Bounded, so a worker that never catches up fails the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 2000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met within 2 s");
			}
			Thread.sleep(5);
		}
	}

	/**
	 * Waits until no worker thread of the given class is alive, so a closed collector's old worker
	 * cannot record its last message into the next test's results.
	 */
	public static void awaitWorkerEnd(Class<? extends Thread> workerClass) throws InterruptedException {
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> workerClass.isInstance(t) && t.isAlive()));
	}

	public static List<String> names(List<StatisticMessage> messages) {
		List<String> result = new ArrayList<String>();
		for (StatisticMessage message : messages) {
			result.add(message.getName());
		}
		return result;
	}
}
