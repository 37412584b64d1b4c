package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * The loaded hamster database hands out an id that is already taken.
 */
@SuppressWarnings("serial")
public class HamsterDatabaseCorruptException extends HamsterException {

	/** the default human-readable message */
	public static final String DEFAULT_MSG = "The hamster database is corrupt.";

	/**
	 * Constructor using the default detail message {@link #DEFAULT_MSG}.
	 */
	public HamsterDatabaseCorruptException() {
		super(DEFAULT_MSG);
	}

}
