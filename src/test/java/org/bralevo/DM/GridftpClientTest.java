/*
 * Runs the GridFTP data mover end to end. Each test builds real files in a temporary folder, calls
 * the client on them through localhost, and checks the result on the local disk, which works
 * because server and test share one file system. The random files come from the SFTP test helper,
 * so both data movers get the same kind of input.
 */
package org.bralevo.DM;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.bralevo.internals.KRuntimeException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against the GSI GridFTP server on localhost:2811 that .ci/services.sh starts, with the proxy and
 * CA folder named by the surefire argLine.
 */
public class GridftpClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final GridftpClient gridftp = new GridftpClient();

	@Test
	public void remoteAndLocalPresenceAndSize() throws Exception {
		// A 4321-byte file. The same size is expected from the host:path form and from the bare
		// path form, so leaving out the host is accepted.
		File file = SshSftpClientTest.fileOf(tmp, 4321);
		assertTrue(gridftp.isRemoteFilePresent("localhost:" + file));
		assertTrue(gridftp.isRemoteFilePresent(file.getPath()));
		assertEquals(4321, gridftp.getRemoteFileSize("localhost:" + file));
		assertEquals(4321, gridftp.getRemoteFileSize(file.getPath()));
		assertFalse(gridftp.isRemoteFilePresent("localhost:" + file + ".missing"));
		// A second colon makes the text unreadable as host:path. The client is expected to answer
		// absent and -1 rather than throw.
		assertFalse(gridftp.isRemoteFilePresent("localhost:2811:" + file));
		assertEquals(-1, gridftp.getRemoteFileSize("localhost:2811:" + file));
		assertTrue(gridftp.isLocalFilePresent(file.getPath()));
		assertEquals(4321, gridftp.getLocalFileSize(file.getPath()));
	}

	@Test
	public void makeDirAndParents() throws Exception {
		File dir = new File(tmp.getRoot(), "made");
		gridftp.makeDir("localhost", dir.getPath());
		assertTrue(dir.isDirectory());
		// Only the parent folders of the path are made: a and b exist afterwards but file.dat does
		// not. remoteMkdir does the same from a host:path URL.
		gridftp.makeDestinationDir("localhost", dir + "/a/b/file.dat");
		assertTrue(new File(dir, "a/b").isDirectory());
		assertFalse(new File(dir, "a/b/file.dat").exists());
		gridftp.remoteMkdir("localhost:" + dir + "/c/d/file.dat");
		assertTrue(new File(dir, "c/d").isDirectory());
		assertFalse(new File(dir, "c/d/file.dat").exists());
	}

	@Test
	public void putAndGetCopyWholeFiles() throws Exception {
		File from = SshSftpClientTest.fileOf(tmp, 200000);
		File remote = new File(tmp.getRoot(), "put/a/b/copy.dat");
		// Neither put/a/b nor get/c exists beforehand, so put and get must create the folders and
		// still return 0.
		assertEquals(0, gridftp.put("localhost:" + from, "localhost:" + remote));
		assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(remote.toPath()));
		File back = new File(tmp.getRoot(), "get/c/back.dat");
		assertEquals(0, gridftp.get("localhost:" + remote, "localhost:" + back));
		assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(back.toPath()));

		File dest = SshSftpClientTest.fileOf(tmp, 50);
		// An existing 50-byte destination keeps its size even though put returns 0.
		assertEquals(0, gridftp.put("localhost:" + from, "localhost:" + dest));
		assertEquals(50, dest.length());
	}

	@Test
	public void noServerThrows() {
		assertThrows(KRuntimeException.class, () -> gridftp.isRemoteFilePresent("127.0.0.2:/tmp"));
	}
}
