/*
 * Exposes a shared StreamFifo as one process-wide InputStream that callers obtain through
 * getInstance. The three-argument read binds the static fifo on its first call and forwards to it.
 * reset clears the fifo only once a read has bound it; before that the field is null and reset
 * only logs. close and start only log, and the one-byte read throws, so consumers must read into
 * arrays.
 */
package com.sellator.quavador.aimic;

import com.sellator.quavador.log.MyLog;

import java.io.IOException;
import java.io.InputStream;

import micfifo.StreamFifo;

public class AIMicInputStream extends InputStream {
  private static final String TAG = "AIMicInputStream";
  private static StreamFifo mStreamFifo;
  private static AIMicInputStream instance;

  private AIMicInputStream() {}

  public static AIMicInputStream getInstance() {
    if (instance == null) {
      synchronized(AIMicInputStream.class) {
        if (instance == null) {
          instance = new AIMicInputStream();
        }
      }
    }

    return instance;
  }

  @Override
  public void close() throws IOException {
    MyLog.i(TAG, " AIMicInputStream close");
  }

  @Override
  public int read() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized void reset() throws IOException {
    MyLog.i(TAG, " AIMicInputStream reset!");
    if (mStreamFifo != null) {
      mStreamFifo.reset();
    }
  }

  public void start() {
    MyLog.i(TAG, " AIMicInputStream start recoding!");
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    try {
      if (mStreamFifo == null) {
        mStreamFifo = StreamFifo.getInstance();
      }
      if (mStreamFifo != null) {
        return mStreamFifo.read(buffer, offset, length);
      }
      // If no fifo could be bound, 0 bytes are reported instead of -1, so callers see no data
      // rather than end of stream.
      return 0;
    } catch (Exception e) {
      MyLog.e(TAG, e.getClass().getSimpleName(), e);
      throw e;
    }
  }
}
