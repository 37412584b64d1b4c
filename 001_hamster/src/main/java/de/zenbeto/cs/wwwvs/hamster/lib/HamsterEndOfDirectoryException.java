package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * A directory listing is past its last matching hamster.
 */
@SuppressWarnings("serial")
public class HamsterEndOfDirectoryException extends HamsterException {

	/** the default human-readable message */
	public static final String DEFAULT_MSG = "No more hamsters matching criteria.";

	/**
	 * Constructor using the default detail message {@link #DEFAULT_MSG}.
	 */
	public HamsterEndOfDirectoryException() {
		super(DEFAULT_MSG);
	}

}
