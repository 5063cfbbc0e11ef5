/*
 * Sorts four titles with StringComparator and checks the whole resulting order.
 */
package com.draritix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StringComparatorTest {
	@Test
	public void titlesWithUnrankedFirstCharactersSortInOneOrder() {
		List<String> titles = new ArrayList<String>(Arrays.asList("!b", "?a", "!a", "b"));
		Collections.sort(titles, new StringComparator());
		// A plain letter comes first, then titles starting with "!" ordered by their rest, then
		// "?".
		assertEquals(Arrays.asList("b", "!a", "!b", "?a"), titles);
	}
}
