/*
 * Holds the five fields of the 8-byte message header. HamsterServer builds one per request in
 * receiveHeader and reuses it for the reply. Version, message id and call id are echoed back
 * unchanged, while the flags are overwritten through setFlags before the reply is sent.
 */
package de.zenbeto.cs.wwwvs.hamster.server;

public class HamsterHeader {
    private byte version;      //1 Byte : Version des Protokolls
    private byte flags;        //1 Byte : Header-Flag
    private short msgId;       //2 Byte : eindeutige Identifikationsnummer einer Nachricht
    /**
     * Stored signed, so the server reads it with Short.toUnsignedInt to allow lengths up to 65535.
     */
    private short payloadLength; //2 Byte : Länge des folgenden Payload
    private short callId;      //2 Byte : Aufruf-Id

    public HamsterHeader(byte version, byte flags, short msgId, short payloadLength, short callId){
        this.version = version;
        this.flags = flags;
        this.msgId = msgId;
        this.payloadLength = payloadLength;
        this.callId = callId;
    }

    public byte getFlags() {
        return flags;
    }

    public byte getVersion() {
        return version;
    }

    public short getCallId() {
        return callId;
    }

    public short getMsgId() {
        return msgId;
    }

    public short getPayloadLength() {
        return payloadLength;
    }

    public void setFlags(byte b) {
        this.flags = b;
    }

    public void setPayloadLength(short l) {
        this.payloadLength = l;
    }
}
