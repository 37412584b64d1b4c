package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * A hamster with the same owner and name already exists.
 */
@SuppressWarnings("serial")
public class HamsterAlreadyExistsException extends HamsterException {

	/** the default human-readable message */
	public static final String DEFAULT_MSG = "A hamster with this owner and name already exists.";

	/**
	 * Constructor using the default detail message {@link #DEFAULT_MSG}.
	 */
	public HamsterAlreadyExistsException() {
		super(DEFAULT_MSG);
	}

}
