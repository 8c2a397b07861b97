/*
 * A read-only view of one frame: final-fragment flag, opcode, payload buffer and reserved bit,
 * with transferFrom copying these values from another frame.
 */
package net.elvilio.framing;

import java.nio.ByteBuffer;

/**
 *  The interface to access all Framedata methods.
 */
public interface Framedata {
    /**
     * The six frame kinds that getOpcode can return.
     */
    enum Opcode {
        CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
    }


    /**
     *  Indicates that this is the final fragment in a message.
     */
    boolean isFin();

    /**
     *  Defines the interpretation of the "Payload data".
     */
    Opcode getOpcode();

    /**
     *  The contents of the frame.
     */
    ByteBuffer getPayloadData();

    /**
     *  Reserved bit used by extensions.
     */
    boolean isRsv();

    /**
     * Transfers frame values from another frame.
     * @param frame the frame to transfer from
     */
    void transferFrom(Framedata frame);
}
