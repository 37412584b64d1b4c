package de.zenbeto.cs.wwwvs.hamster.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

/**
 * The hamster database. It lives in memory and is saved to the file named by the system property
 * {@code hamster.db} (default {@code hamster.db} in the working directory) after every change.
 * File format: next id (int), hamster count (int), then per hamster id (int), owner and name
 * (modified UTF-8), treats left (int), cost (int) and admission time (long, milliseconds).
 */
public class HamsterLib {

	/** longest owner or hamster name: the wire field is 32 bytes */
	public static final int MAX_NAME_LENGTH = 31;
	/** price of admitting a hamster */
	public static final int ADMISSION_PRICE = 17;
	/** price of one treat, at admission or given later */
	public static final int TREAT_PRICE = 2;
	/** a hamster runs one round in its wheel every this many milliseconds after admission */
	public static final long MILLIS_PER_ROUND = 1000;

	private static class Hamster {
		int id;
		String owner;
		String name;
		int treats;
		int cost;
		long admitted;
	}

	/** Output parameter for a string. */
	public class OutString {
		private String value;

		public String getValue() {
			return value;
		}
	}

	/** Output parameter for a short. */
	public class OutShort {
		private short value;

		public short getValue() {
			return value;
		}
	}

	private final File file = new File(System.getProperty("hamster.db", "hamster.db"));
	private final TreeMap<Integer, Hamster> hamsters = new TreeMap<>();
	private int nextId;

	/**
	 * Loads the database file; a missing file is an empty database.
	 * 
	 * @throws IOException
	 *             if the file exists but can't be read
	 */
	public HamsterLib() throws IOException {
		if (!file.exists()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			nextId = in.readInt();
			for (int count = in.readInt(); count > 0; count--) {
				Hamster h = new Hamster();
				h.id = in.readInt();
				h.owner = in.readUTF();
				h.name = in.readUTF();
				h.treats = in.readInt();
				h.cost = in.readInt();
				h.admitted = in.readLong();
				hamsters.put(h.id, h);
			}
		}
	}

	public int new_(String owner, String name, short treats) throws HamsterNameTooLongException,
			HamsterAlreadyExistsException, HamsterStorageException, HamsterDatabaseCorruptException {
		checkNames(owner, name);
		if (find(owner, name) != null) {
			throw new HamsterAlreadyExistsException();
		}
		if (hamsters.containsKey(nextId)) {
			throw new HamsterDatabaseCorruptException();
		}
		Hamster h = new Hamster();
		h.id = nextId++;
		h.owner = owner;
		h.name = name;
		h.treats = treats;
		h.cost = ADMISSION_PRICE + treats * TREAT_PRICE;
		h.admitted = System.currentTimeMillis();
		hamsters.put(h.id, h);
		save();
		return h.id;
	}

	public int lookup(String owner, String name) throws HamsterNameTooLongException, HamsterNotFoundException {
		checkNames(owner, name);
		Hamster h = find(owner, name);
		if (h == null) {
			throw new HamsterNotFoundException();
		}
		return h.id;
	}

	public HamsterIterator iterator() {
		return new HamsterIterator();
	}

	/**
	 * Returns the id of the next hamster after the iterator's place whose owner and name match
	 * ({@code null} matches any), and moves the iterator past it.
	 */
	public int directory(HamsterIterator it, String owner, String name)
			throws HamsterNameTooLongException, HamsterNotFoundException, HamsterEndOfDirectoryException {
		checkNames(owner, name);
		boolean matched = false;
		for (Hamster h : hamsters.values()) {
			if ((owner == null || owner.equals(h.owner)) && (name == null || name.equals(h.name))) {
				matched = true;
				if (h.id > it.lastId) {
					it.lastId = h.id;
					return h.id;
				}
			}
		}
		if (!matched) {
			throw new HamsterNotFoundException();
		}
		throw new HamsterEndOfDirectoryException();
	}

	public int howsdoing(int id, HamsterState state) throws HamsterNotFoundException, HamsterStorageException {
		Hamster h = get(id);
		state.treatsLeft = h.treats;
		state.rounds = (int) ((System.currentTimeMillis() - h.admitted) / MILLIS_PER_ROUND);
		state.cost = h.cost;
		return 0;
	}

	public short readentry(int id, OutString owner, OutString name, OutShort cost) throws HamsterNotFoundException {
		Hamster h = get(id);
		owner.value = h.owner;
		name.value = h.name;
		cost.value = (short) h.cost;
		return (short) h.treats;
	}

	public short givetreats(int id, short treats) throws HamsterNotFoundException, HamsterStorageException {
		Hamster h = get(id);
		h.treats += treats;
		h.cost += treats * TREAT_PRICE;
		save();
		return (short) h.treats;
	}

	/**
	 * Removes all hamsters of the owner and returns the sum of their costs.
	 */
	public short collect(String owner)
			throws HamsterNotFoundException, HamsterStorageException, HamsterNameTooLongException {
		checkNames(owner);
		int sum = 0;
		for (Hamster h : hamsters.values()) {
			if (h.owner.equals(owner)) {
				sum += h.cost;
			}
		}
		if (!hamsters.values().removeIf(h -> h.owner.equals(owner))) {
			throw new HamsterNotFoundException();
		}
		save();
		return (short) sum;
	}

	private void checkNames(String... names) throws HamsterNameTooLongException {
		for (String n : names) {
			if (n != null && n.length() > MAX_NAME_LENGTH) {
				throw new HamsterNameTooLongException();
			}
		}
	}

	private Hamster find(String owner, String name) {
		for (Hamster h : hamsters.values()) {
			if (h.owner.equals(owner) && h.name.equals(name)) {
				return h;
			}
		}
		return null;
	}

	private Hamster get(int id) throws HamsterNotFoundException {
		Hamster h = hamsters.get(id);
		if (h == null) {
			throw new HamsterNotFoundException();
		}
		return h;
	}

	private void save() throws HamsterStorageException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(nextId);
			out.writeInt(hamsters.size());
			for (Hamster h : hamsters.values()) {
				out.writeInt(h.id);
				out.writeUTF(h.owner);
				out.writeUTF(h.name);
				out.writeInt(h.treats);
				out.writeInt(h.cost);
				out.writeLong(h.admitted);
			}
		} catch (IOException e) {
			throw new HamsterStorageException();
		}
	}
}
