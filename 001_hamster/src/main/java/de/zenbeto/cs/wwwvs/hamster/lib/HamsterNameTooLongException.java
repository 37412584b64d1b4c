package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * An owner or hamster name is longer than {@link HamsterLib#MAX_NAME_LENGTH} characters.
 */
@SuppressWarnings("serial")
public class HamsterNameTooLongException extends HamsterException {

	/** the default human-readable message */
	public static final String DEFAULT_MSG = "Name too long.";

	/**
	 * Constructor using the default detail message {@link #DEFAULT_MSG}.
	 */
	public HamsterNameTooLongException() {
		super(DEFAULT_MSG);
	}

}
