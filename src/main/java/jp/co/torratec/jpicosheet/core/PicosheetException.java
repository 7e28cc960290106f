/*
 * Checked exception for the library; its four constructors pass the message and cause straight to
 * Exception.
 */
package jp.co.torratec.jpicosheet.core;

public class PicosheetException extends Exception {

	private static final long serialVersionUID = 5063617396543291914L;

	public PicosheetException() {
		super();
	}

	public PicosheetException(String message, Throwable cause) {
		super(message, cause);
	}

	public PicosheetException(String message) {
		super(message);
	}

	public PicosheetException(Throwable cause) {
		super(cause);
	}

}
