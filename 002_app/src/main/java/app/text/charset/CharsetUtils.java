/*
 * Static helpers that convert between strings and ASCII or UTF-8 bytes. A failed encoding lookup
 * by name is rethrown unchecked. UTF-8 decoding of a buffer follows the shared decodeErrorAction
 * and wraps coding errors in CodecException.
 */
package app.text.charset;

import app.codec.CodecException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public abstract class CharsetUtils {

    /**
     * Public and mutable, and decodeUtf8 reads it on every call. Setting IGNORE or REPLACE changes
     * how malformed and unmappable input is handled for all later decodes.
     */
    public static CodingErrorAction decodeErrorAction = CodingErrorAction.REPORT;

    public static byte[] toAsciiBytes(final String s) {
        try {
            return s.getBytes("ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String fromAsciiBytes(final byte[] array, final int offset, final int length) {
        try {
            return new String(array, offset, length, "ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String decodeUtf8(final ByteBuffer byteBuffer) throws CodecException {
        final CharsetDecoder decoder = Charset.forName("UTF8").newDecoder();
        decoder.onMalformedInput(CharsetUtils.decodeErrorAction);
        decoder.onUnmappableCharacter(CharsetUtils.decodeErrorAction);
        try {
            // mark and then reset put the buffer back at its starting position after a successful
            // decode, so the caller sees it unconsumed. When decoding throws, reset is not
            // reached.
            byteBuffer.mark();
            final String string = decoder.decode(byteBuffer).toString();
            byteBuffer.reset();
            return string;
        } catch (CharacterCodingException ex) {
            throw new CodecException(1007, ex);
        }
    }

    public static byte[] toUtf8Bytes(final String s) {
        try {
            return s.getBytes("UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

}
