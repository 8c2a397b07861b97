package micfifo;

/**
 * FIFO of the smart (AI) mic's 16 kHz 16-bit PCM, read by AIMicInputStream: the mic's producer
 * writes, the recogniser reads what is there. When full, the oldest bytes are overwritten.
 */
public class StreamFifo {
    private static StreamFifo instance;
    private final byte[] bytes = new byte[16000 * 2 * 16];
    private int readPos;
    private int writePos;
    private int available;

    public static synchronized StreamFifo getInstance() {
        if (instance == null) {
            instance = new StreamFifo();
        }
        return instance;
    }

    public synchronized void reset() {
        readPos = 0;
        writePos = 0;
        available = 0;
    }

    public synchronized int read(byte[] dst, int offset, int length) {
        int count = Math.min(length, available);
        for (int i = 0; i < count; i++) {
            dst[offset + i] = bytes[readPos];
            readPos = (readPos + 1) % bytes.length;
        }
        available -= count;
        return count;
    }

    public synchronized int write(byte[] src, int length) {
        for (int i = 0; i < length; i++) {
            bytes[writePos] = src[i];
            writePos = (writePos + 1) % bytes.length;
            if (available < bytes.length) {
                available++;
            } else {
                readPos = (readPos + 1) % bytes.length;
            }
        }
        return length;
    }
}
