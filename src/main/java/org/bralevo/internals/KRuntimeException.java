package org.bralevo.internals;

/**
 * Unchecked exception that every part throws in place of the checked failure it wraps.
 */
public class KRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KRuntimeException() {

		super();
	}

	public KRuntimeException(String message) {

		super(message);
	}

	public KRuntimeException(Throwable cause) {

		super(cause);
	}

	public KRuntimeException(String message, Throwable cause) {

		super(message, cause);
	}
}
