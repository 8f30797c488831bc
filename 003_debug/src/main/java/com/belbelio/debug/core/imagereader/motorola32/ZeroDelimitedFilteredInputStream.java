package com.belbelio.debug.core.imagereader.motorola32;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that ends at the first zero byte of the stream it wraps, so that the zero
 * padding after the last record of a file is not read as records.
 */
public class ZeroDelimitedFilteredInputStream extends FilterInputStream {

  private boolean ended = false;

  public ZeroDelimitedFilteredInputStream(InputStream in) {
    super(in);
  }

  @Override
  public int read() throws IOException {
    int b = ended ? -1 : super.read();
    if (b <= 0) {
      ended = true;
      return -1;
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = ended ? -1 : super.read(b, off, len);
    for (int i = 0; i < n; i++) {
      if (b[off + i] == 0) {
        ended = true;
        return i == 0 ? -1 : i;
      }
    }
    return n;
  }
}
