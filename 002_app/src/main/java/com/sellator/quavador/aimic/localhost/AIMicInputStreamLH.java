/*
 * Gives one process-wide InputStream over the AudioRingBuffer singleton, in the same shape as the
 * fifo-backed stream. The bulk read binds the buffer lazily on its first call and then forwards
 * every call to it. reset clears the buffer only after such a read, since the static field stays
 * null until then. close and start only log, and the single-byte read throws, so callers must use
 * the array read.
 */
package com.sellator.quavador.aimic.localhost;

import com.sellator.quavador.log.MyLog;

import java.io.IOException;
import java.io.InputStream;

import quavador.mic.AudioRingBuffer;

public class AIMicInputStreamLH extends InputStream {
  private static final String TAG = "AIMicInputStreamLH";
  private static AudioRingBuffer mStreamFifo;
  private static AIMicInputStreamLH instance;

  private AIMicInputStreamLH() {}

  public static AIMicInputStreamLH getInstance() {
    if (instance == null) {
      synchronized(AIMicInputStreamLH.class) {
        if (instance == null) {
          instance = new AIMicInputStreamLH();
        }
      }
    }

    return instance;
  }

  @Override
  public void close() throws IOException {
    MyLog.i(TAG, " AIMicInputStreamLH close");
  }

  @Override
  public int read() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized void reset() throws IOException {
    MyLog.i(TAG, " AIMicInputStreamLH reset!");
    if (mStreamFifo != null) {
      mStreamFifo.reset();
    }
  }

  public void start() {
    MyLog.i(TAG, " AIMicInputStreamLH start recoding!");
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    try {
      if (mStreamFifo == null) {
        mStreamFifo = AudioRingBuffer.getInstance();
      }
      if (mStreamFifo != null) {
        return mStreamFifo.read(buffer, offset, length);
      }
      return 0;
    } catch (Exception e) {
      // The failure is logged under its class name and then rethrown unchanged, so callers still
      // receive it.
      MyLog.e(TAG, e.getClass().getSimpleName(), e);
      throw e;
    }
  }
}
