/*
 * Tests the SFTP data mover against a live sshd by copying files within a temporary folder and
 * comparing the bytes on disk. The static fileOf helper is also used by the GridFTP tests. Sizes
 * are chosen around the client's BUFSIZE so that both a short single chunk and several full
 * buffers plus a tail are copied.
 */
package org.bralevo.DM;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against the sshd on localhost:22 that .ci/services.sh starts, as the user running the tests.
 */
public class SshSftpClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final SshSftpClient sftp = new SshSftpClient();

	/** A new file in the folder holding size random bytes. */
	static File fileOf(TemporaryFolder tmp, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the content repeatable, so two files of equal size
		// hold equal bytes.
		new Random(size).nextBytes(data);
		// newFile gives a fresh empty file with a unique name, removed with the folder after the
		// test.
		File file = tmp.newFile();
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void remoteAndLocalPresenceAndSize() throws Exception {
		File file = fileOf(tmp, 1234);
		assertTrue(sftp.isRemoteFilePresent("localhost:" + file));
		assertEquals(1234, sftp.getRemoteFileSize("localhost:" + file));
		assertFalse(sftp.isRemoteFilePresent("localhost:" + file + ".missing"));
		// A directory counts as not present; only regular files are expected to pass.
		assertFalse(sftp.isRemoteFilePresent("localhost:" + tmp.getRoot()));
		assertTrue(sftp.isLocalFilePresent(file.getPath()));
		assertFalse(sftp.isLocalFilePresent(file + ".missing"));
		assertEquals(1234, sftp.getLocalFileSize(file.getPath()));
	}

	@Test
	public void putAndGetCopyWholeFiles() throws Exception {
		// 10 bytes fits in one buffer, while 3 * BUFSIZE + 17 needs three full buffers and a
		// 17-byte tail, so a lost or repeated last chunk would show up.
		for (int size : new int[] { 10, 3 * SshSftpClient.BUFSIZE + 17 }) {
			File from = fileOf(tmp, size);
			File remote = new File(tmp.getRoot(), "put" + size + "/a/b/copy.dat");
			assertEquals(0, sftp.put("localhost:" + from, "localhost:" + remote));
			assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(remote.toPath()));

			File back = new File(tmp.getRoot(), "get" + size + "/c/back.dat");
			assertEquals(0, sftp.get("localhost:" + remote, "localhost:" + back));
			assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(back.toPath()));
		}
	}

	@Test
	public void existingDestinationAndMissingSourceAreLeft() throws Exception {
		File from = fileOf(tmp, 100);
		File dest = fileOf(tmp, 50);
		// put onto an existing file returns 0 but leaves its 50 bytes as they were.
		assertEquals(0, sftp.put("localhost:" + from, "localhost:" + dest));
		assertEquals(50, dest.length());

		File back = new File(tmp.getRoot(), "none/back.dat");
		// A missing source also returns 0, and nothing is created, not even the parent folder
		// none.
		assertEquals(0, sftp.get("localhost:" + from + ".missing", "localhost:" + back));
		assertFalse(back.getParentFile().exists());
	}

	@Test
	public void getReadsAFileItMayNotWrite() throws Exception {
		File from = fileOf(tmp, 100);
		// Immutable, so that even root, who runs the tests, may only read it.
		assertEquals(0, new ProcessBuilder("chattr", "+i", from.getPath()).start().waitFor());
		try {
			File back = new File(tmp.getRoot(), "ro/back.dat");
			// The source is immutable, so get can only succeed if it opens the file for reading
			// alone.
			assertEquals(0, sftp.get("localhost:" + from, "localhost:" + back));
			assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(back.toPath()));
		} finally {
			// The flag is cleared in finally so that TemporaryFolder can delete the file, even
			// when an assertion failed.
			new ProcessBuilder("chattr", "-i", from.getPath()).start().waitFor();
		}
	}
}
