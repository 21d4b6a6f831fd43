/*
 * Tests the shared type registry: how registrations merge, the fixed order of the full type list,
 * turning types on and off, rejecting unknown names, and queue lengths. The registry is a
 * singleton that other test classes also use. Before each test it is reset to the four built-in
 * types, all closed.
 */
package com.allavan.common.statistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allavan.common.statistic.exception.UnknowStatisticTypeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatisticTypeManagerTest {

	private final StatisticTypeManager manager = StatisticTypeManager.getInstance();

	@BeforeEach
	void registerBuiltInTypes() {
		StatisticTestSupport.registerOpenTypes();
		// Every type is closed here, so each test starts with an open count of zero.
		manager.close();
	}

	@Test
	void registersAndListsTypesBuiltInsFirst() {
		manager.getTypes().clear();
		Map<String, StatisticTypeModel> first = new HashMap<String, StatisticTypeModel>();
		first.put("Pageflow", new StatisticTypeModel());
		first.put("Sql", new StatisticTypeModel());
		manager.initTypes(first);
		Map<String, StatisticTypeModel> second = new HashMap<String, StatisticTypeModel>();
		second.put("Custom", new StatisticTypeModel());
		second.put("Bizflow", new StatisticTypeModel());
		// setTypes adds to the types already registered, which leaves four.
		manager.setTypes(second);

		assertTrue(manager.hasRegistered("Pageflow") && manager.hasRegistered("Custom"));
		assertFalse(manager.hasRegistered("Service") || manager.hasRegistered(null));
		assertEquals(4, manager.getTypes().size());
		// The built-in slots come first, as Bizflow, Pageflow, Sql and Service, with null for
		// Service because it is not registered. Other types such as Custom follow, for five
		// entries.
		List<StatisticTypeModel> all = manager.getAllTypes();
		assertEquals(5, all.size());
		assertSame(second.get("Bizflow"), all.get(0));
		assertSame(first.get("Pageflow"), all.get(1));
		assertSame(first.get("Sql"), all.get(2));
		assertNull(all.get(3));
		assertSame(second.get("Custom"), all.get(4));

		first.get("Sql").open();
		// Only Sql has been opened, so the count is 1.
		assertEquals(1, manager.getOpenTypeCount());
	}

	@Test
	void switchesTypesOnAndOffAndRejectsUnknownNames() throws Exception {
		manager.open();
		assertTrue(manager.isEnabledPageFlow() && manager.isEnabledBizflow()
				&& manager.isEnabledService() && manager.isEnabledSQL());
		manager.close("Sql");
		assertFalse(manager.isEnabledSQL());
		assertTrue(manager.isOpen("Service"));
		manager.close();
		assertEquals(0, manager.getOpenTypeCount());
		manager.open("Service");
		assertTrue(manager.isEnabledService());
		assertFalse(manager.isEnabledPageFlow());

		UnknowStatisticTypeException e = assertThrows(UnknowStatisticTypeException.class,
				() -> manager.open("Nope"));
		assertTrue(e.getMessage().contains("Nope"));
		assertThrows(UnknowStatisticTypeException.class, () -> manager.close("Nope"));
		// For an unknown name isOpen returns false instead of throwing.
		assertFalse(manager.isOpen("Nope"));
	}

	@Test
	void setsQueueLengthsAndFallsBackTo50() {
		// The one-argument setter applies to every type. The per-type call after it overrides Sql,
		// and the unknown name is ignored.
		manager.setQueueLength(7);
		manager.setQueueLength("Sql", 3);
		manager.setQueueLength("Nope", 3);
		assertEquals(7, manager.getQueueLength("Pageflow"));
		assertEquals(3, manager.getQueueLength("Sql"));
		assertEquals(0, manager.getQueueLength("Nope"));

		// Zero, and 1001 for one type, both fall back to 50, while 3 and 7 above are kept.
		manager.setQueueLength(0);
		assertEquals(50, manager.getQueueLength("Pageflow"));
		manager.setQueueLength("Sql", 1001);
		assertEquals(50, manager.getQueueLength("Sql"));
	}
}
