/*
 * Checks that a message keeps only its first 30 sub-messages and that its comparison puts higher
 * counts first.
 */
package com.allavan.common.statistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StatisticMessageTest {

	@Test
	void keepsAtMost30ChildrenAndComparesByCount() {
		StatisticMessage parent = new StatisticMessage("page");
		for (int i = 0; i < 31; i++) {
			parent.addSubStatisticMessage(new StatisticMessage("sql" + i));
		}
		// The 31st child, "sql30", is dropped, so the last one kept is "sql29".
		assertEquals(30, parent.getSubStatisticMessage().size());
		assertEquals("sql29", parent.getSubStatisticMessage().get(29).getName());

		StatisticMessage often = new StatisticMessage("often");
		often.setCount(5);
		StatisticMessage seldom = new StatisticMessage("seldom");
		seldom.setCount(1);
		assertTrue(parent.compare(often, seldom) > 0);
		assertTrue(parent.compare(seldom, often) < 0);
	}
}
