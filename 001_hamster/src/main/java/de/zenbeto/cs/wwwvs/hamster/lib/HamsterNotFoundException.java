package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * A requested hamster or hamster directory was not found.
 */
@SuppressWarnings("serial")
public class HamsterNotFoundException extends HamsterException {

	/** the default human-readable message */
	public static final String DEFAULT_MSG = "No hamsters matching criteria found.";
	
	/**
	 * Constructor using the default detail message {@link #DEFAULT_MSG}.
	 */
	public HamsterNotFoundException() {
		// Both constructors go through the message constructor, so the default text is what
		// callers see when no detail is given.
		this(DEFAULT_MSG);
	}
	
	/**
	 * Constructor using a given human-readable detail message.
	 * 
	 * @param msg
	 *            detail message
	 */
	public HamsterNotFoundException(String msg) {
		super(msg);
	}

}
