/*
 * Adds setters for opcode, final flag, payload and mask flag; setting the payload may throw
 * WebSocketCloseException.
 */
package net.elvilio.framing;

import app.socket.WebSocketCloseException;

import java.nio.ByteBuffer;

public interface MutableFrame extends Framedata {
    void setOpcode(Opcode curop);

    void setFin(boolean fin);

    void setPayload(ByteBuffer payload) throws WebSocketCloseException;

    void setTransferredMask(boolean bool);
}
