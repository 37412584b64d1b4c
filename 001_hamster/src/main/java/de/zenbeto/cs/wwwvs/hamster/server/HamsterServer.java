/*
 * Serves a binary request/response protocol over TCP, handling one client connection at a time and
 * forwarding each call to a single HamsterLib instance. run accepts a connection and loops over
 * its requests: receiveHeader reads 8 bytes, receivePayload reads exactly the announced payload,
 * and the call id selects a handle method. That method parses fixed-width fields, calls the
 * library and replies through sendMsg. Library exceptions and short payloads become error replies
 * via sendError. The directory iterator and its number are fields kept across calls and
 * connections, so a client continues a listing by sending back the number it received.
 */
package de.zenbeto.cs.wwwvs.hamster.server;

import de.zenbeto.cs.wwwvs.hamster.lib.HamsterAlreadyExistsException;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterDatabaseCorruptException;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterEndOfDirectoryException;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterIterator;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterLib;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterNameTooLongException;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterNotFoundException;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterState;
import de.zenbeto.cs.wwwvs.hamster.lib.HamsterStorageException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HamsterServer {

    private ServerSocket serverSocket;

    //region Parametergrößen

    public final int headerSize = 8;            //Die Header-Größe in Byte
    /**
     * Owner and name travel as fixed 32-byte ASCII fields, zero-padded, both in requests
     * (readStaticAscii) and replies (getStaticAscii).
     */
    public final int staticStringSize = 32;     //Maximale Feldgröße für Strings

    //endregion

    //region Protokoll- und Fehler-Konstanten

    public static final byte protocolFlagResponse = 0x01;   //Gibt an, ob es sich um eine Antwort handelt
    /**
     * Flags combine by OR: a normal reply carries 0x01, an error reply 0x03.
     */
    public static final byte protocolFlagError = 0x02;      //Gibt an, ob ein Fehler aufgetreten ist

    /**
     * These are compared against the header's call id in run; being final and initialized with
     * constants, they are allowed as switch case labels.
     */
    public final short HAMSTER_RPC_FUNCID_NEW           = 0x01;  //hamster new
    public final short HAMSTER_RPC_FUNCID_LOOKUP        = 0x02;  //hamster lookup
    public final short HAMSTER_RPC_FUNCID_DIRECTORY     = 0x03;  //hamster directory
    public final short HAMSTER_RPC_FUNCID_HOWSDOING     = 0x04;  //hamster howsdoing
    public final short HAMSTER_RPC_FUNCID_READENTRY     = 0x05;  //hamster readentry
    public final short HAMSTER_RPC_FUNCID_GIVETREATS    = 0x06;  //hamster givetreats
    public final short HAMSTER_RPC_FUNCID_COLLECT       = 0x07;  //hamster collect

    /**
     * Sent as a 4-byte signed int in the payload of an error reply; code 0 is used for unknown
     * call ids and for payloads that are too short.
     */
    public final int HMSTR_ERR_NAMETOOLONG   = -1;
    public final int HMSTR_ERR_EXISTS        = -2;
    public final int HMSTR_ERR_NOTFOUND      = -3;
    public final int HMSTR_ERR_STORE         = -100;
    public final int HMSTR_ERR_CORRUPT       = -101;

    //endregion

    //region Lib-Instanz + Iterator + Zähler

    private final HamsterLib lib = new HamsterLib();
    /**
     * One iterator is shared by successive directory calls; hamsterIteratorNumber is the handle
     * given to the client and grows by one each time a fresh iterator is created.
     */
    private HamsterIterator it;
    private int hamsterIteratorNumber;

    //endregion


    public HamsterServer(String hostName, int port) throws IOException {
        // Backlog 0 leaves the queue length to the implementation; the socket listens only on the
        // address resolved from hostName.
        this.serverSocket = new ServerSocket(port, 0, InetAddress.getByName(hostName));
    }

    // Arguments: [host [port]], by default localhost 4242.
    public static void main(String[] args) throws IOException {
        // A non-numeric second argument makes Integer.parseInt throw, so the server does not
        // start.
        new HamsterServer(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 4242).run();
    }

    public void run() throws IOException{
        // Never ends; accept blocks until the next client connects.
        while (true){
            Socket connection = this.serverSocket.accept();

            // The try-with-resources closes the socket once the inner loop is left by an
            // exception, including the EOFException thrown when the client closes.
            try (connection) {
                while (true) {
                    // receive message
                    HamsterHeader h = receiveHeader(connection);
                    // The length field is a signed short; converting it makes 0xFFFF mean 65535
                    // instead of -1, which would make ByteBuffer.allocate throw.
                    ByteBuffer p = receivePayload(connection, Short.toUnsignedInt(h.getPayloadLength()));

                    // handle response
                    h.setFlags(protocolFlagResponse);
                    try {
                        switch (h.getCallId()) {
                            case HAMSTER_RPC_FUNCID_NEW:
                                handleNew(connection, h, p);
                                break;
                            case HAMSTER_RPC_FUNCID_LOOKUP:
                                handleLookup(connection, h, p);
                                break;
                            case HAMSTER_RPC_FUNCID_DIRECTORY:
                                handleDirectory(connection, h, p);
                                break;
                            case HAMSTER_RPC_FUNCID_HOWSDOING:
                                handleHowsdoing(connection, h, p);
                                break;
                            case HAMSTER_RPC_FUNCID_READENTRY:
                                handleReadEntry(connection, h, p);
                                break;
                            case HAMSTER_RPC_FUNCID_GIVETREATS:
                                handleGiveTreats(connection, h, p);
                                break;
                            case HAMSTER_RPC_FUNCID_COLLECT:
                                handleCollect(connection, h, p);
                                break;
                            default:
                                // An unknown call id is answered with error code 0, and the
                                // connection stays open.
                                sendError(0, h, connection);
                                break;
                        }
                    } catch (HamsterAlreadyExistsException e) {
                        System.out.println(String.format("Call %d failed: %s", h.getCallId(), e.getMessage()));
                        sendError(HMSTR_ERR_EXISTS, h, connection);
                    } catch (HamsterNotFoundException e) {
                        System.out.println(String.format("Call %d failed: %s", h.getCallId(), e.getMessage()));
                        sendError(HMSTR_ERR_NOTFOUND, h, connection);
                    } catch (HamsterStorageException e) {
                        System.out.println(String.format("Call %d failed: %s", h.getCallId(), e.getMessage()));
                        sendError(HMSTR_ERR_STORE, h, connection);
                    } catch (HamsterDatabaseCorruptException e) {
                        System.out.println(String.format("Call %d failed: %s", h.getCallId(), e.getMessage()));
                        sendError(HMSTR_ERR_CORRUPT, h, connection);
                    } catch (HamsterNameTooLongException e) {
                        System.out.println(String.format("Call %d failed: %s", h.getCallId(), e.getMessage()));
                        sendError(HMSTR_ERR_NAMETOOLONG, h, connection);
                    } catch (HamsterEndOfDirectoryException e) {
                        System.out.println(String.format("Call %d failed: %s", h.getCallId(), e.getMessage()));
                        sendError(HMSTR_ERR_NOTFOUND, h, connection);
                    } catch (BufferUnderflowException e) {
                        System.out.println(String.format("Call %d failed: payload too short", h.getCallId()));
                        sendError(0, h, connection);
                    }
                }
            } catch (IOException e) {
                System.out.println("Client disappeared");
            }
        }
    }

    /**
     * Payload: one 32-byte name. Reply: 4 bytes holding the library's short result, sign-extended
     * to an int.
     */
    private void handleCollect(Socket connection, HamsterHeader h, ByteBuffer p)
            throws HamsterNotFoundException, HamsterStorageException, HamsterNameTooLongException, IOException {
        String name = readStaticAscii(p);

        short ret = lib.collect(name);

        ByteBuffer out = ByteBuffer.allocate(Integer.BYTES);
        out.putInt(ret);
        sendMsg(connection, h, out);
    }

    /**
     * Payload: 4-byte id followed by a 2-byte treat count, 6 bytes in all.
     */
    private void handleGiveTreats(Socket connection, HamsterHeader h, ByteBuffer p)
            throws HamsterNotFoundException, HamsterStorageException, IOException {
        int id = p.getInt();
        short treats = p.getShort();

        short ret = lib.givetreats(id, treats);

        ByteBuffer out = ByteBuffer.allocate(Integer.BYTES);
        out.putInt(ret);
        sendMsg(connection, h, out);
    }

    /**
     * Payload: 4-byte id. Reply: 70 bytes, made of a 4-byte result, 32-byte owner, 32-byte name
     * and 2-byte cost.
     */
    private void handleReadEntry(Socket connection, HamsterHeader h, ByteBuffer p) throws HamsterNotFoundException, IOException {
        int id = p.getInt();
        // These inner-class instances of lib act as out-parameters that readentry fills.
        HamsterLib.OutString owner = lib.new OutString();
        HamsterLib.OutString name = lib.new OutString();
        HamsterLib.OutShort cost = lib.new OutShort();

        short ret = lib.readentry(id, owner, name, cost);

        ByteBuffer out = ByteBuffer.allocate(Integer.BYTES + 2 * staticStringSize + Short.BYTES);
        out.putInt(ret);
        out.put(getStaticAscii(owner.getValue()));
        out.put(getStaticAscii(name.getValue()));
        out.putShort(cost.getValue());
        sendMsg(connection, h, out);
    }

    /**
     * Payload: 4-byte id. Reply: 12 bytes (result, treats left, rounds, cost).
     */
    private void handleHowsdoing(Socket connection, HamsterHeader h, ByteBuffer p) throws HamsterNotFoundException, HamsterStorageException, IOException {
        int id = p.getInt();
        HamsterState state = new HamsterState();

        int ret = lib.howsdoing(id, state);

        ByteBuffer out = ByteBuffer.allocate(Integer.BYTES + Short.BYTES + Integer.BYTES + Short.BYTES);
        out.putInt(ret);
        // The casts keep only the low 16 bits; for example, 40000 would be sent as -25536.
        out.putShort((short) state.getTreatsLeft());
        out.putInt(state.getRounds());
        out.putShort((short) state.getCost());

        sendMsg(connection, h, out);
    }

    /**
     * Payload: 68 bytes, made of a 4-byte iterator number followed by owner and name fields.
     * Reply: 8 bytes, the result followed by the current iterator number.
     */
    private void handleDirectory(Socket connection, HamsterHeader h, ByteBuffer p) throws HamsterNameTooLongException, HamsterNotFoundException, IOException, HamsterEndOfDirectoryException {
        int fd = p.getInt();
        String owner = readStaticAscii(p);
        String name = readStaticAscii(p);

        // empty names are passed on as null
        if(owner.length() == 0) {
            // Because readStaticAscii trims NULs and spaces, an all-zero field arrives here as ""
            // and is passed on as null.
            owner = null;
        }
        if(name.length() == 0) {
            name = null;
        }

        // For example, if the current number is 3, a client sending 3 continues the existing
        // iterator; sending 0 or any other value creates a new iterator and is answered with 4.
        if(it == null || fd != hamsterIteratorNumber) {
            // Create new iterator
            // increment  ensures (fd=... == hamsterIteratorNumber) is not true
            hamsterIteratorNumber++;
            it = lib.iterator();
        }

        int ret = lib.directory(it, owner, name);
        ByteBuffer out = ByteBuffer.allocate(Integer.BYTES + Integer.BYTES);
        out.putInt(ret);
        out.putInt(hamsterIteratorNumber); //TODO: Ggf unsigned?
        sendMsg(connection, h, out);
    }

    /**
     * Payload: owner then name, 64 bytes. Empty fields are not converted to null here, unlike in
     * handleDirectory.
     */
    private void handleLookup(Socket connection, HamsterHeader h, ByteBuffer p) throws HamsterNameTooLongException, HamsterNotFoundException, IOException {
        String owner = readStaticAscii(p);
        String name = readStaticAscii(p);

        int ret = lib.lookup(owner, name);
        ByteBuffer out = ByteBuffer.allocate(Integer.BYTES);
        out.putInt(ret);
        sendMsg(connection, h, out);
    }

    /**
     * Payload: 66 bytes, made of owner, name and a 2-byte treat count.
     */
    private void handleNew(Socket connection, HamsterHeader h, ByteBuffer p) throws HamsterNameTooLongException, HamsterAlreadyExistsException, HamsterStorageException, HamsterDatabaseCorruptException, IOException {
        String owner = readStaticAscii(p);
        String name = readStaticAscii(p);
        short treats = p.getShort();

        int ret = lib.new_(owner, name, treats);
        ByteBuffer out = ByteBuffer.allocate(Integer.BYTES);
        out.putInt(ret);
        sendMsg(connection, h, out);
    }

    private void sendError(int error, HamsterHeader header, Socket client) throws IOException{
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES); //4 bytes = 32 bits
        buf.putInt(error);
        // Changes the shared header's flags; run resets them to the response flag before the next
        // request.
        header.setFlags((byte) (protocolFlagResponse | protocolFlagError));
        sendMsg(client, header, buf);
    }

    // reverse of readStaticAscii
    private byte[] getStaticAscii(String str) {
        // null strings become a zero-filled field (null would make getBytes crash)
        if(str == null) {
            return new byte[staticStringSize];
        }

        // copyOf cuts strings longer than 32 bytes and zero-pads shorter ones; for example, "Anna"
        // becomes 4 letters followed by 28 zero bytes. Characters outside ASCII are encoded as
        // '?'.
        return Arrays.copyOf(str.getBytes(StandardCharsets.US_ASCII), staticStringSize);
    }

    //Lese ein statisches 32-Byte-String ein
    private String readStaticAscii(ByteBuffer buffer) {
        byte [] str = new byte[staticStringSize];

        // Consumes exactly 32 bytes, so consecutive calls read consecutive fields.
        buffer.get(str);

        String ret = new String(str, StandardCharsets.US_ASCII);
        // trim strips leading and trailing characters up to space, which removes the zero padding;
        // bytes above 127 decode to the replacement character.
        return ret.trim();     //TODO: Handling beim UTF-8 Zeichenparsen
    }

    //Empfängt eine Payload-Message
    private ByteBuffer receivePayload(Socket client, int payloadSize) throws IOException{

        // A payload size of 0 skips the loop and yields an empty buffer.
        ByteBuffer buf = ByteBuffer.allocate(payloadSize);
        int receivedByte = 0;
        InputStream input = client.getInputStream();

        while (receivedByte < payloadSize) {
            // read may return fewer bytes than requested, so the loop repeats until the buffer is
            // full. Reading into the backing array leaves the buffer's position at 0, so the
            // handlers parse from the start.
            int count = input.read(buf.array(), receivedByte, payloadSize - receivedByte);
            // A result of -1 means the stream ended before the payload was complete.
            if (count < 0) {
                throw new EOFException();
            }
            receivedByte += count;
        }

        System.out.println("Received: 0x" + bytesToHex(buf) + " (" + payloadSize + " bytes)");

        return buf;
    }

    //Sendet eine Message als Payload + Header
    private void sendMsg(Socket client, HamsterHeader header, ByteBuffer payload) throws IOException{
        ByteBuffer message;
        // Every payload buffer is allocated to the exact size it is filled to, so its capacity
        // equals the number of bytes it holds.
        message = ByteBuffer.allocate(this.headerSize+payload.capacity());

        message.put(header.getVersion());
        message.put(header.getFlags());
        message.putShort(header.getMsgId());
        // The length is taken from the actual reply payload, not from the request's header; for
        // example, readentry replies with 70.
        message.putShort((short) payload.capacity());
        message.putShort(header.getCallId());
        // Copies the whole backing array regardless of the payload buffer's position.
        message.put(payload.array());

        sendMsg(client, message.position(0));
    }

    //Sende Nachricht an den Client
    private void sendMsg(Socket client, ByteBuffer msg) throws IOException {
        System.out.println("Sending 0x" + bytesToHex(msg) + " (" + msg.array().length + " bytes)");
        OutputStream out = client.getOutputStream();
        // Writes the full backing array, so the buffer's position does not affect what is sent.
        out.write(msg.array());
        out.flush();
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    //Liefert den Inhalt des Buffers als Hex-String
    public static String bytesToHex(ByteBuffer bytes) {
        // Uses capacity and absolute get(j), so the whole buffer is covered without moving its
        // position; receiveHeader depends on this to log before parsing. For example, 0x2A gives
        // HEX_ARRAY[2] and HEX_ARRAY[10], producing "2A".
        char[] hexChars = new char[bytes.capacity() * 2];
        for (int j = 0; j < bytes.capacity(); j++) {
            int v = bytes.get(j) & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    //Empfängt den Header
    private HamsterHeader receiveHeader(Socket client) throws IOException{
        ByteBuffer buf = ByteBuffer.allocate(this.headerSize);

        int receivedByte = 0;
        InputStream input = client.getInputStream();

        // Partial reads are possible, so the loop runs until all 8 header bytes have arrived; -1
        // ends it with EOFException.
        do {
            int count = input.read(buf.array(), receivedByte, buf.array().length-receivedByte);
            if (count < 0) {
                throw new EOFException();
            }
            receivedByte += count;
        } while (receivedByte < buf.capacity());

        System.out.println("Received header: 0x" + bytesToHex(buf));

        // The relative gets start at position 0, because the reads filled the array without moving
        // the buffer; the values are big-endian, ByteBuffer's default order.
        byte version = buf.get();       //1 Byte:  Version des Protokolls
        byte flags = buf.get();         //1 Byte:  Header-Flag
        short msgId = buf.getShort();   //2 Bytes: Eindeutige Identifikationsnummer einer Nachricht
        short payloadLength = buf.getShort(); //2 Byte: Länge des folgenden Payload
        short callId = buf.getShort();  //2 Byte: Aufruf-Id

        return new HamsterHeader(version, flags, msgId, payloadLength, callId);
    }
}
