/*
 * Static text-encoding helpers. The ASCII and UTF-8 conversions wrap the checked
 * unsupported-charset error in a RuntimeException. A strict UTF-8 decoder reports bad input as a
 * WebSocketCloseException with code 1007.
 */
package app.codec;

import app.socket.WebSocketCloseException;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Static helpers for encoding and decoding text:
 * <ul>
 * <li>{@link #getAsciiBytes(String)}</li>
 * <li>{@link #fromAsciiBytes(byte[], int, int)}</li>
 * <li>{@link #getUtf8Bytes(String)}</li>
 * <li>{@link #decodeUtf8(java.nio.ByteBuffer)}.</li>
 * </ul>
 */
public abstract class CharsetUtils {
    /**
     * The default error action to perform for malformed input or unmappable characters.
     */
    public static CodingErrorAction errorAction = CodingErrorAction.REPORT;

    /**
     * The try only exists to wrap the checked UnsupportedEncodingException that
     * String.getBytes(String) declares.
     */
    public static byte[] getAsciiBytes(String s) {
        try {
            return s.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String fromAsciiBytes(byte[] bytes, int off, int len) {
        try {
            return new String(bytes, off, len, "ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes every remaining byte, with errorAction applied to both malformed and unmappable
     * input; under the default REPORT, invalid UTF-8 throws and is rethrown with close code 1007.
     * mark/reset restores the buffer's position after a successful decode, so the caller can read
     * the same bytes again. The casts to Buffer keep mark and reset bound to Buffer's own
     * signatures.
     */
    public static String decodeUtf8(final ByteBuffer buffer) throws WebSocketCloseException {
        final CharsetDecoder utf8Decoder = Charset.forName("UTF8").newDecoder();
        utf8Decoder.onMalformedInput(errorAction);
        utf8Decoder.onUnmappableCharacter(errorAction);

        try {
            ((Buffer) buffer).mark();
            String result = utf8Decoder.decode(buffer).toString();
            ((Buffer) buffer).reset();

            return result;
        } catch (CharacterCodingException ex) {
            throw new WebSocketCloseException(1007, ex);
        }
    }

    public static byte[] getUtf8Bytes(String s) {
        try {
            return s.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
