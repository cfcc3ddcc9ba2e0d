/*
 * Stand-in for the vendor's hex dump encoder, which can't be had here.
 * It hands the work on to the JDK's own sun.security.util.HexDumpEncoder
 * (needs --add-exports java.base/sun.security.util=ALL-UNNAMED).
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder {

    private final sun.security.util.HexDumpEncoder encoder = new sun.security.util.HexDumpEncoder();

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        encoder.encodeBuffer(buf, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encoder.encodeBuffer(in, out);
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        encoder.encodeBuffer(buffer, out);
    }
}
