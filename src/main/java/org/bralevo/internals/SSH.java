package org.bralevo.internals;

import java.io.File;
import java.io.IOException;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SFTPv3Client;

/**
 * Opens SFTP sessions to remote sites, authenticated by public key as the user running the program.
 */
public class SSH {

	/**
	 * The port the SSH servers of the sites listen on.
	 */
	private static final int SSH_PORT = 22;

	/**
	 * Connects to the host as the user running the program with the key ~/.ssh/id_rsa.
	 * Closing the returned client also closes its connection.
	 * 
	 * @param host
	 * @return an SFTP client on a new connection
	 * @throws IOException when the host cannot be reached or refuses the key
	 */
	public static SFTPv3Client getSftpClient(String host) throws IOException {
		final Connection conn = new Connection(host, SSH_PORT);
		String user = System.getProperty("user.name");
		File key = new File(System.getProperty("user.home"), ".ssh/id_rsa");

		try {
			conn.connect();
			if (!conn.authenticateWithPublicKey(user, key, null)) {
				throw new IOException("SSH - " + host + " refused the key of " + user);
			}
			KLogger.debug("SSH - Connected to " + host + " as " + user);
			return new SFTPv3Client(conn) {
				@Override
				public void close() {
					super.close();
					conn.close();
				}
			};
		} catch (IOException e) {
			conn.close();
			throw e;
		}
	}
}
