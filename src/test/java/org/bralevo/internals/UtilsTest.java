/*
 * Tests Utils helpers and logging. It covers reading key=value settings for each module from
 * KOALA_DIR/etc, resolving host names, merging lists, reading files and running commands. Tests
 * that point Globals.KOALA_DIR at a temporary folder rely on the @After method to restore the
 * shipped home for later tests.
 */
package org.bralevo.internals;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.bralevo.internals.Globals.Lang;
import org.bralevo.internals.Globals.Module;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Taken when the test instance is made, before the test body can change it.
	 */
	private final String homeDir = Globals.KOALA_DIR;

	@After
	public void restoreHomeDir() {
		Globals.KOALA_DIR = homeDir;
	}

	@Test
	public void shippedSettingsAreRead() {
		assertEquals("localhost", Utils.readConfigFile("DBHOST", Module.SCHEDULER));
		assertEquals("NULL", Utils.readConfigFile("DBPASSWD", Module.SCHEDULER));
		assertEquals("9090", Utils.readConfigFile("SCHED_PORT_LISTEN", Module.RUNNERS));
		assertNotNull(Globals.Policy.valueOf(Utils.readConfigFile("DPLACEMENT_POLICY", Module.RUNNERS)));
	}

	@Test
	public void configRulesOnBothModules() throws Exception {
		File etc = tmp.newFolder("etc");
		// Commented lines are skipped and spaces around = are trimmed. A later line for the same
		// key wins, and an empty value reads as an empty string, not null.
		Files.writeString(new File(etc, "scheduler.conf").toPath(), "#KEY=commented\nKEY = first\nKEY=last\nEMPTY=\n");
		Files.writeString(new File(etc, "runners.conf").toPath(), "KEY=runner\n#KEY=commented\n");
		Globals.KOALA_DIR = tmp.getRoot().getPath();

		assertEquals("last", Utils.readConfigFile("KEY", Module.SCHEDULER));
		assertEquals("", Utils.readConfigFile("EMPTY", Module.SCHEDULER));
		assertEquals("runner", Utils.readConfigFile("KEY", Module.RUNNERS));
		// A key missing from an existing file gives null. A missing file or an unset KOALA_DIR
		// throws instead.
		assertNull(Utils.readConfigFile("OTHER", Module.RUNNERS));

		new File(etc, "runners.conf").delete();
		assertThrows(RuntimeException.class, () -> Utils.readConfigFile("KEY", Module.RUNNERS));
		Globals.KOALA_DIR = null;
		assertThrows(RuntimeException.class, () -> Utils.readConfigFile("KEY", Module.SCHEDULER));
	}

	@Test
	public void loggingLevelDecidesVerbosity() throws Exception {
		new KLogger().init(Module.RUNNERS, Lang.ENGLISH);
		// DEBUG counts as verbose and INFO does not.
		KLogger.setLogging(Level.DEBUG);
		assertTrue(KLogger.isVerbose());
		KLogger.setLogging(Level.INFO);
		assertFalse(KLogger.isVerbose());
	}

	@Test
	public void validateAddressKeepsOnlyReachableNames() {
		assertEquals("localhost", Utils.validateAddress("localhost"));
		// A name that resolves comes back as given; one that does not, or null, gives null.
		assertNull(Utils.validateAddress("no-such-host.invalid"));
		assertNull(Utils.validateAddress(null));
	}

	@Test
	public void mergeListsAddsMissingOnce() {
		List<String> fin = new ArrayList<String>(Arrays.asList("a", "b"));
		// Adds into the first list and returns that same list, appending each missing element
		// once: c is added once though given twice. A null second list gives null.
		assertSame(fin, Utils.mergeLists(fin, Arrays.asList("b", "c", "c")));
		assertEquals(Arrays.asList("a", "b", "c"), fin);
		assertNull(Utils.mergeLists(fin, null));
	}

	@Test
	public void readFileJoinsLinesAndExecGivesFirstLine() throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), "a\nb\n");
		// The lines are joined with nothing between them, so a and b read as ab. A missing file
		// throws KRuntimeException.
		assertEquals("ab", Utils.readFile(f.getPath()));
		assertThrows(KRuntimeException.class, () -> Utils.readFile(f.getPath() + ".missing"));
		// Only the first line of the command's output is returned: one, not two.
		assertEquals("one", Utils.execCMD(new String[] { "sh", "-c", "echo one; echo two" }));
	}
}
