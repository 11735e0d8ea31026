/*
 * Reads 64-bit values and writes 32-bit values in big-endian byte order on plain streams. readLong
 * fills an 8-byte buffer kept in a field and reused on every call, then assembles the value from
 * it; write sends the four bytes of an int, most significant first.
 */
package com.drarorex.sensemobils.collection.cam.stream.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BigEndianIo {
  private final Lock lock = new ReentrantLock();
  private final Condition condition = lock.newCondition();
  private byte[] spare = new byte[8];
  private byte[] buffer = new byte[8];

  public long readLong(InputStream inputStream) throws IOException {
    readFully(inputStream, buffer, 0, 8);
    return bufferToLong();
  }

  /**
   * Only the first byte keeps its sign, so 0xFF followed by seven zero bytes is negative; the
   * others are masked to 0 to 255. Bytes 00 00 00 00 00 00 01 00 give 256.
   */
  private long bufferToLong() {
    return ((long)(buffer[0]) << 56) +
        ((long)(buffer[1] & 255) << 48) +
        ((long)(buffer[2] & 255) << 40) +
        ((long)(buffer[3] & 255) << 32) +
        ((long)(buffer[4] & 255) << 24) +
        ((buffer[5] & 255) << 16) +
        ((buffer[6] & 255) << 8) +
        ((buffer[7] & 255) << 0);
  }

  /**
   * Example: 0x01020304 is written as the bytes 1, 2, 3, 4.
   */
  public void write(OutputStream out, int toWrite) {
    try {
      out.write((toWrite >>> 24) & 255);
      out.write((toWrite >>> 16) & 255);
      out.write((toWrite >>>  8) & 255);
      out.write((toWrite >>>  0) & 255);
    } catch (Throwable thrown) {
      // Stream errors such as IOException pass on unchanged, though the method declares none.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any exception, checked ones included, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Reads until the offset reaches total; total is an end index, not a count
  public void readFully(InputStream inputStream, byte[] buffer, int offset, int total) throws IOException {
    int read = 0;
    // A read of -1 ends the loop; a short read continues from the new offset.
    while (offset < total && read > -1) {
      read = inputStream.read(buffer, offset, total - offset);
      offset += read;
    }
    // Example: offset 2 and total 8 read six bytes into indexes 2 to 7; a stream that ends sooner
    // throws EOFException.
    if (offset < total) {
      throw new EOFException();
    }
  }
}
