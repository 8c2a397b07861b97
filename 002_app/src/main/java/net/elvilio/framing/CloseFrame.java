/*
 * A frame that also exposes a close code and a message.
 */
package net.elvilio.framing;

/**
 * A Close Frame
 */
public interface CloseFrame extends Framedata {
    public abstract int getCloseCode();

    public abstract String getMessage();
}
