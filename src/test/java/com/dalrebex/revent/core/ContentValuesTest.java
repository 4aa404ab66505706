/*
 * Exercises ContentValues as a string-to-string property map. Setting a key again replaces its
 * value, and removing or clearing makes reads give null. The string form is JSON whose
 * propertiesCsvMap array holds "key,value" entries, and fromString rebuilds a map that reads back
 * the same values.
 */
package com.dalrebex.revent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContentValuesTest {

	@Test
	public void setGetRemoveClearAndTheStringForm() throws Exception {
		ContentValues values = new ContentValues();
		values.setProperty("street", "Main");
		values.setProperty("level", "40");
		values.setProperty("street", "High");
		assertEquals("High", values.getProperty("street"));
		// "level" is listed before "street" although it was set later, so the expected form orders
		// entries by key rather than by insertion.
		assertEquals("{\"propertiesCsvMap\":[\"level,40\",\"street,High\"]}", values.toString());

		values.removeProperty("level");
		assertNull(values.getProperty("level"));

		ContentValues copy = new ContentValues();
		copy.fromString(values.toString());
		assertEquals("High", copy.getProperty("street"));
		copy.clearProperties();
		assertNull(copy.getProperty("street"));
	}

	@Test
	public void aValueKeepsItsSeparatorsAndMayBeEmpty() throws Exception {
		ContentValues values = new ContentValues();
		// The value contains a comma, the same separator the "key,value" entries use, as well as
		// an asterisk. The test expects both back unchanged.
		values.setProperty("streets", "Main,High*Low");
		values.setProperty("note", "");
		assertEquals("Main,High*Low", values.getProperty("streets"));
		// An empty value must read back as "" and not as null, unlike a removed key.
		assertEquals("", values.getProperty("note"));
	}
}
