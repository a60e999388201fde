/*
 * Passes a message, a cause or both up to KRuntimeException. JCompRunnerInfo.waitFileTransfers
 * throws it, wrapping interrupted or failed file-transfer futures.
 */
package org.bralevo.internals;

public class KJobRestartException extends KRuntimeException {

	private static final long serialVersionUID = 1L;
	public KJobRestartException() {

		super();
	}
	
	public KJobRestartException(String message) {

		super(message);
	}
	
	public KJobRestartException(Throwable cause) {

		super(cause);
	}
	
	public KJobRestartException(String message, Throwable cause) {

		super(message, cause);
	}

}
