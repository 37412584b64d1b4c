package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * Parent of all errors reported by {@link HamsterLib}.
 */
@SuppressWarnings("serial")
public class HamsterException extends Exception {

	/**
	 * Constructor using a given human-readable detail message.
	 * 
	 * @param msg
	 *            detail message
	 */
	public HamsterException(String msg) {
		super(msg);
	}

}
