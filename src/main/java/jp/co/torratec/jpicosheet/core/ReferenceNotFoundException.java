package jp.co.torratec.jpicosheet.core;

/**
 * Thrown when a sheet, cell or group name does not resolve.
 */
public class ReferenceNotFoundException extends PicosheetException {

	/**
	 * Changing this id stops previously serialized instances from being read.
	 */
	private static final long serialVersionUID = -3518042716945532807L;

	public ReferenceNotFoundException(String message) {
		super(message);
	}

}
