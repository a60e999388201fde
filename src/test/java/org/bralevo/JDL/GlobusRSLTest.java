/*
 * Tests the Globus RSL job description language through RFModuleFactory. It covers splitting a
 * multi-request text into components, reading single and multi values, and editing a text held by
 * an instance. Registration runs once per class, before any test asks the factory for a parser.
 */
package org.bralevo.JDL;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bralevo.common.RFModuleFactory;
import org.bralevo.internals.KRuntimeException;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobusRSLTest {

	/**
	 * Two components joined by +. The first has count, maxWallTime and a two-word stagein; the
	 * second has a contact and an environment of two pairs.
	 */
	static final String JDS = "+(&(count=2)(maxWallTime=10)(stagein=a b))"
			+ "(&(count=4)(resourcemanagercontact=localhost)(environment=(A 1)(B 2)))";

	@BeforeClass
	public static void register() {
		RFModuleFactory.registerJDL(new globusRSL());
	}

	@Test
	public void componentsAndValues() {
		JobDescriptionLanguage jdl = RFModuleFactory.getJDL();
		assertTrue(jdl.validateJDF(JDS));
		List<String> comps = jdl.getComponentsDescription(JDS);
		assertEquals(2, comps.size());
		assertEquals(1, jdl.getComponentsDescription("&(count=3)(maxWallTime=5)").size());

		assertEquals("2", jdl.getSingle("count", comps.get(0)));
		assertEquals("10", jdl.getSingle("maxWallTime", comps.get(0)));
		// An attribute missing from a component gives null, not an empty string.
		assertNull(jdl.getSingle("maxWallTime", comps.get(1)));
		assertEquals(Arrays.asList("a", "b"), jdl.getMulti("stagein", comps.get(0)));
		// Environment pairs come back as NAME=value. Copying and sorting them keeps the check
		// independent of the parser's order.
		List<String> env = new ArrayList<String>(jdl.getMulti("environment", comps.get(1)));
		Collections.sort(env);
		assertEquals(Arrays.asList("A=1", "B=2"), env);
		assertNull(jdl.getMulti("environment", comps.get(0)));
	}

	@Test
	public void editsReturnAndHoldTheText() throws Exception {
		// Passing a text gives a new instance that holds it, separate from the shared parser that
		// getJDL() returns.
		JobDescriptionLanguage jdl = RFModuleFactory.getJDL("&(count=2)(arguments=x)");
		assertNotSame(RFModuleFactory.getJDL(), jdl);
		assertEquals("2", jdl.getSingle("count"));

		// Each edit returns the new text and also keeps it, so later reads without a text argument
		// see the change.
		String set = jdl.set("count", "3");
		assertEquals(set, jdl.getCDS());
		assertEquals("3", jdl.getSingle("count"));
		String added = jdl.add("arguments", "y");
		assertEquals(added, jdl.getCDS());
		// add appends to a multi-valued attribute instead of replacing it: x, then y.
		assertEquals(Arrays.asList("x", "y"), jdl.getMulti("arguments"));
		assertEquals(jdl.remove("count"), jdl.getCDS());
		assertNull(jdl.getSingle("count"));
		assertTrue(jdl.validateJDF());
	}

	@Test
	public void brokenTextThrows() {
		JobDescriptionLanguage jdl = RFModuleFactory.getJDL();
		// Unbalanced parentheses or a missing value must raise KRuntimeException from validation,
		// splitting and editing alike, not return false.
		assertThrows(KRuntimeException.class, () -> jdl.validateJDF("+(&(count=2)"));
		assertThrows(KRuntimeException.class, () -> jdl.getComponentsDescription("&(count="));
		assertThrows(KRuntimeException.class, () -> jdl.set("count", "1", "&(count="));
	}
}
