/*
 * Tests drive a real HamsterServer over TCP on loopback. Each test starts a server on a daemon
 * thread, with its database file in a fresh temporary directory. The helper call frames one
 * request with an 8-byte header, reads the whole framed reply and checks that the header fields
 * are echoed back. The other helpers build fixed 32-byte name fields and call payloads. Tests then
 * read reply payloads and error codes: a flag byte 0x03 marks an error, followed by an int code.
 */
package de.zenbeto.cs.wwwvs.hamster.server;

import static de.zenbeto.cs.wwwvs.hamster.lib.HamsterLib.ADMISSION_PRICE;
import static de.zenbeto.cs.wwwvs.hamster.lib.HamsterLib.TREAT_PRICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Talks the wire protocol to a real HamsterServer on a free loopback port.
 */
class HamsterServerTest {

    @TempDir
    Path dir;

    /**
     * The property must be set before the server's HamsterLib is constructed, because its file
     * field reads hamster.db at that moment; calling start again on the same path reloads the
     * saved file.
     */
    private Socket start(Path db) throws IOException {
        System.setProperty("hamster.db", db.toString());
        int port;
        // Port 0 lets the system pick a free port, which is released again so the server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HamsterServer server = new HamsterServer("localhost", port);
        Thread thread = new Thread(() -> {
            try {
                server.run();
            } catch (IOException e) {
                // the daemon thread ends with the test run
            }
        });
        // A daemon thread does not keep the JVM alive after the tests finish, since run is never
        // stopped.
        thread.setDaemon(true);
        thread.start();
        return new Socket("localhost", port);
    }

    private Socket start() throws IOException {
        return start(dir.resolve("hamster.db"));
    }

    /** Sends one call and returns the whole reply, positioned after the header. */
    private static ByteBuffer call(Socket s, int callId, ByteBuffer payload) throws IOException {
        // Header layout: version byte 1, flag byte 0, request id 42, payload length, call id; the
        // payload length is taken from capacity, so payload buffers must be allocated at exactly
        // their wire size.
        ByteBuffer msg = ByteBuffer.allocate(8 + payload.capacity());
        msg.put((byte) 1).put((byte) 0).putShort((short) 42).putShort((short) payload.capacity())
                .putShort((short) callId).put(payload.array());
        s.getOutputStream().write(msg.array());
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] reply = new byte[8];
        in.readFully(reply);
        // The reply's payload length sits at offset 4; copyOf keeps the 8 header bytes and grows
        // the array to fit the payload.
        reply = Arrays.copyOf(reply, 8 + ByteBuffer.wrap(reply).getShort(4));
        in.readFully(reply, 8, reply.length - 8);
        // Absolute gets at offsets 2 and 6 do not move the position, so callers start reading at
        // the payload.
        ByteBuffer r = ByteBuffer.wrap(reply).position(8);
        assertEquals(42, r.getShort(2));
        assertEquals(callId, r.getShort(6));
        return r;
    }

    private static byte[] field(String s) {
        // Pads with zero bytes or truncates to 32 bytes; a 32-character name fills the field with
        // no zero byte, which the server rejects as too long.
        return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 32);
    }

    private static ByteBuffer names(int extra, String... names) {
        // The position is left after the names, so callers can put extra bytes, e.g. names(2, ...)
        // leaves room for the treats short.
        ByteBuffer b = ByteBuffer.allocate(32 * names.length + extra);
        for (String n : names) {
            b.put(field(n));
        }
        return b;
    }

    private static ByteBuffer newHamster(Socket s, String owner, String name, int treats) throws IOException {
        return call(s, 1, names(2, owner, name).putShort((short) treats));
    }

    private static ByteBuffer withId(int callId, Socket s, int id) throws IOException {
        return call(s, callId, ByteBuffer.allocate(4).putInt(id));
    }

    private static ByteBuffer directory(Socket s, int fd, String owner, String name) throws IOException {
        // 68 bytes: a 4-byte directory handle followed by owner and name fields; the reply carries
        // a hamster id and then the handle to use next.
        ByteBuffer p = ByteBuffer.allocate(68).putInt(fd);
        return call(s, 3, p.put(field(owner)).put(field(name)));
    }

    private static void assertError(int code, ByteBuffer reply) {
        // Reads the flag at absolute offset 1, then the int code at the payload start.
        assertEquals(0x03, reply.get(1));
        assertEquals(code, reply.getInt());
    }

    @Test
    void newHandsOutFreshIds() throws IOException {
        Socket s = start();
        assertEquals(0, newHamster(s, "anna", "bobo", 3).getInt());
        ByteBuffer r = newHamster(s, "anna", "coco", 3);
        assertEquals(0x01, r.get(1));
        assertEquals(1, r.getInt());
    }

    @Test
    void lookupFindsId() throws IOException {
        Socket s = start();
        newHamster(s, "anna", "bobo", 3);
        newHamster(s, "anna", "coco", 3);
        assertEquals(1, call(s, 2, names(0, "anna", "coco")).getInt());
    }

    @Test
    void directoryListsMatchesThenEnds() throws IOException {
        Socket s = start();
        newHamster(s, "anna", "bobo", 0);
        newHamster(s, "ben", "bobo", 0);
        newHamster(s, "anna", "coco", 0);
        ByteBuffer r = directory(s, 0, "anna", "");
        assertEquals(0, r.getInt());
        int fd = r.getInt();
        r = directory(s, fd, "anna", "");
        assertEquals(2, r.getInt());
        assertEquals(fd, r.getInt());
        assertError(-3, directory(s, fd, "anna", ""));
        r = directory(s, fd + 7, "", "bobo");
        assertEquals(0, r.getInt());
        assertEquals(fd + 1, r.getInt());
        assertError(-3, directory(s, 0, "carl", ""));
    }

    @Test
    void howsdoingReportsTreatsRoundsAndCost() throws IOException, InterruptedException {
        Socket s = start();
        newHamster(s, "anna", "bobo", 5);
        // Sleeping over 1000 ms makes at least one round pass at MILLIS_PER_ROUND.
        Thread.sleep(1100);
        ByteBuffer r = withId(4, s, 0);
        assertEquals(0, r.getInt());
        assertEquals(5, r.getShort());
        assertTrue(r.getInt() >= 1);
        assertEquals(ADMISSION_PRICE + 5 * TREAT_PRICE, r.getShort());
    }

    @Test
    void readentryReturnsEntry() throws IOException {
        Socket s = start();
        newHamster(s, "anna", "bobo", 5);
        ByteBuffer r = withId(5, s, 0);
        // 70 bytes = treats int 4 + two 32-byte names + cost short 2; trim strips the zero
        // padding.
        assertEquals(70, r.remaining());
        assertEquals(5, r.getInt());
        byte[] name = new byte[32];
        r.get(name);
        assertEquals("anna", new String(name, StandardCharsets.US_ASCII).trim());
        r.get(name);
        assertEquals("bobo", new String(name, StandardCharsets.US_ASCII).trim());
        assertEquals(ADMISSION_PRICE + 5 * TREAT_PRICE, r.getShort());
    }

    @Test
    void givetreatsAddsTreatsAndCost() throws IOException {
        Socket s = start();
        newHamster(s, "anna", "bobo", 5);
        // Payload is id int plus treats short; 5 + 3 leaves 8 treats and a cost of 17 + 8 * 2 =
        // 33.
        assertEquals(8, call(s, 6, ByteBuffer.allocate(6).putInt(0).putShort((short) 3)).getInt());
        ByteBuffer r = withId(4, s, 0);
        assertEquals(0, r.getInt());
        assertEquals(8, r.getShort());
        r.getInt();
        assertEquals(ADMISSION_PRICE + 8 * TREAT_PRICE, r.getShort());
    }

    @Test
    void collectRemovesOwnersHamstersAndSumsCosts() throws IOException {
        Socket s = start();
        newHamster(s, "anna", "bobo", 1);
        newHamster(s, "ben", "bobo", 1);
        newHamster(s, "anna", "coco", 2);
        // anna has bobo (1 treat) and coco (2 treats): 2 * 17 + 3 * 2 = 40, while ben's hamster
        // keeps id 1.
        assertEquals(2 * ADMISSION_PRICE + 3 * TREAT_PRICE, call(s, 7, names(0, "anna")).getInt());
        assertError(-3, call(s, 2, names(0, "anna", "bobo")));
        assertEquals(1, call(s, 2, names(0, "ben", "bobo")).getInt());
        assertError(-3, call(s, 7, names(0, "anna")));
    }

    @Test
    void unknownCallKeepsConnection() throws IOException {
        Socket s = start();
        // Both an unknown call id and call 4 with a 2-byte instead of 4-byte payload give code 0,
        // and the connection stays usable.
        assertError(0, call(s, 99, ByteBuffer.allocate(0)));
        assertError(0, call(s, 4, ByteBuffer.allocate(2)));
        assertEquals(0, newHamster(s, "anna", "bobo", 0).getInt());
    }

    @Test
    void errorCodesOnTheWire() throws IOException {
        Socket s = start();
        String tooLong = "x".repeat(32);
        assertError(-1, newHamster(s, tooLong, "bobo", 0));
        assertError(-1, call(s, 2, names(0, "anna", tooLong)));
        assertError(-1, directory(s, 0, tooLong, ""));
        assertError(-1, call(s, 7, names(0, tooLong)));
        // 31 characters is MAX_NAME_LENGTH and is accepted; the same pair again gives -2, and id 9
        // does not exist, so calls 4, 5 and 6 give -3.
        assertEquals(0, newHamster(s, "x".repeat(31), "bobo", 0).getInt());
        assertError(-2, newHamster(s, "x".repeat(31), "bobo", 0));
        assertError(-3, call(s, 2, names(0, "anna", "bobo")));
        for (int callId = 4; callId <= 5; callId++) {
            assertError(-3, withId(callId, s, 9));
        }
        assertError(-3, call(s, 6, ByteBuffer.allocate(6).putInt(9).putShort((short) 1)));
    }

    @Test
    void secondClientServedAfterFirstDisconnects() throws IOException {
        Socket first = start();
        newHamster(first, "anna", "bobo", 0);
        // The second client waits while the first is served; half-closing the first makes the
        // server close it (read returns -1) before it turns to the second.
        Socket second = new Socket("localhost", first.getPort());
        first.shutdownOutput();
        first.setSoTimeout(5000);
        assertEquals(-1, first.getInputStream().read());
        first.close();
        assertEquals(0, call(second, 2, names(0, "anna", "bobo")).getInt());
    }

    @Test
    void hamstersAndIdsSurviveRestart() throws IOException {
        Socket s = start();
        newHamster(s, "anna", "bobo", 4);
        newHamster(s, "ben", "coco", 0);
        call(s, 7, names(0, "ben"));
        // The saved next id is 2, so re-adding the collected ben/coco gets id 2, not 1;
        // readentry's first int is the 4 treats.
        s = start();
        assertEquals(0, call(s, 2, names(0, "anna", "bobo")).getInt());
        assertEquals(4, withId(5, s, 0).getInt());
        assertEquals(2, newHamster(s, "ben", "coco", 0).getInt());
    }

    @Test
    void storageAndCorruptErrors() throws IOException {
        // The parent directory is missing, so save fails with -100.
        Socket s = start(dir.resolve("missing").resolve("hamster.db"));
        assertError(-100, newHamster(s, "anna", "bobo", 0));
        s = start();
        newHamster(s, "anna", "bobo", 0);
        try (RandomAccessFile db = new RandomAccessFile(dir.resolve("hamster.db").toFile(), "rw")) {
            // Overwrites the saved next id with 0 while hamster 0 exists, so the reloaded database
            // hands out a taken id and new_ answers -101.
            db.writeInt(0);
        }
        s = start();
        assertError(-101, newHamster(s, "ben", "coco", 0));
    }
}
