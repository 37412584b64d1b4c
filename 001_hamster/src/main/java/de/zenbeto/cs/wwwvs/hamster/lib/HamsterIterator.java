package de.zenbeto.cs.wwwvs.hamster.lib;

/**
 * A place in the hamster directory: the id that {@link HamsterLib#directory} returned last.
 */
public class HamsterIterator {
	/** ids start at 0, so a new iterator stands before every hamster */
	int lastId = -1;
}
