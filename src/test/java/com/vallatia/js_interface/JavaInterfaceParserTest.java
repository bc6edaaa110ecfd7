/*
 * Unit tests of JavaInterfaceParser. parser turns JSON with app "PHPWIND", an object, a func and
 * args into a JInterfaceInvoke, where each arg is either a single string or a string array. The
 * build methods wrap results as JSON with a success flag.
 */
package com.vallatia.js_interface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class JavaInterfaceParserTest {

	@Test
	public void parserReadsCallsAndRefusesOthers() {
		JavaInterfaceParser.JInterfaceInvoke invoke = JavaInterfaceParser.parser(
				"{\"app\":\"PHPWIND\",\"object\":\"followee\",\"func\":\"follow\",\"args\":[\"123\",[\"4\",\"5\"]]}");
		assertEquals("followee", invoke.className);
		assertEquals("follow", invoke.functionName);
		assertFalse(invoke.args.get(0).isArray);
		assertEquals("123", invoke.args.get(0).param);
		assertTrue(invoke.args.get(1).isArray);
		assertArrayEquals(new String[] {"4", "5"}, invoke.args.get(1).params);

		// parser gives null for another app, a missing app, a missing func, truncated JSON and
		// plain text.
		assertNull(JavaInterfaceParser.parser("{\"app\":\"OTHER\",\"object\":\"o\",\"func\":\"f\",\"args\":[]}"));
		assertNull(JavaInterfaceParser.parser("{\"object\":\"o\",\"func\":\"f\",\"args\":[]}"));
		assertNull(JavaInterfaceParser.parser("{\"app\":\"PHPWIND\",\"object\":\"o\",\"args\":[]}"));
		assertNull(JavaInterfaceParser.parser("{\"app\":"));
		assertNull(JavaInterfaceParser.parser("plain text"));
	}

	@Test
	public void resultsAreBuiltAsJson() {
		// Booleans, strings and lists keep their JSON types under "result".
		assertEquals("{\"success\":true,\"result\":true}", JavaInterfaceParser.buildResult(true));
		assertEquals("{\"success\":true,\"result\":\"a\"}", JavaInterfaceParser.buildResult("a"));
		assertEquals("{\"success\":true,\"result\":[\"a\",\"b\"]}",
				JavaInterfaceParser.buildResult(new ArrayList<String>(Arrays.asList("a", "b"))));
		// An error has an empty "result" string followed by the "error" message.
		assertEquals("{\"success\":false,\"result\":\"\",\"error\":\"bad\"}", JavaInterfaceParser.buildResultError("bad"));
	}
}
