package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * The hamster database file could not be saved.
 */
@SuppressWarnings("serial")
public class HamsterStorageException extends HamsterException {

	/** the default human-readable message */
	public static final String DEFAULT_MSG = "The hamster database could not be saved.";

	/**
	 * Constructor using the default detail message {@link #DEFAULT_MSG}.
	 */
	public HamsterStorageException() {
		super(DEFAULT_MSG);
	}

}
