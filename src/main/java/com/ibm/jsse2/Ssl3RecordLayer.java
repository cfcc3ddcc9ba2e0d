/*
 * Frames and opens records from a ByteBuffer on top of the ReadBuffer logic. readRecord sends
 * application-data records down a direct path and gives other records to ReadBuffer's stream
 * parsing. getRecordLength measures a record from its header, and decrypt either opens the sliced
 * record or defers to ReadBuffer's buffered decryption. The handshaking flag that readRecord sets
 * decides how getContentType and decrypt behave, so readRecord must run before the matching
 * decrypt call. Outgoing bytes skip the given stream and go to the context's transport.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class Ssl3RecordLayer extends ReadBuffer
{

    /**
     * Gives access to the transport that writeRecord sends through.
     */
    private HandshakeContext engine;

    /**
     * Returned when a record was consumed by the buffered path and there is no payload to hand
     * back; it has zero capacity.
     */
    private static ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
    /**
     * True after readRecord handed the last record to ReadBuffer's parsing, false after it sliced
     * an application-data record itself.
     */
    private boolean handshaking;

    Ssl3RecordLayer(HandshakeContext context)
    {
        engine = context;
    }

    @Override
    byte getContentType()
    {
        // On the direct path only application-data records (type 23) are ever sliced, so the type
        // is fixed rather than read back.
        if(handshaking)
            return super.getContentType();
        else
            return 23;
    }

    int getRecordLength(ByteBuffer buffer)
        throws SSLException
    {
        int remaining = buffer.remaining();
        // Both header forms need at least five bytes before the length and version can be read, so
        // fewer means not enough data yet.
        if(remaining < 5)
            return -1;
        int pos = buffer.position();
        byte firstByte = buffer.get(pos);
        // 22 and 21 are the handshake and alert content types. Once one v3 header has been seen,
        // every later record is parsed as v3.
        boolean v3Header = v3Format || firstByte == 22 || firstByte == 21;
        // A set top bit marks the two-byte SSLv2 header.
        boolean shortHeader = (firstByte & 0x80) != 0;
        // Anything else has to be an SSLv2-style client hello
        if(!v3Header && (!shortHeader || buffer.get(pos + 2) != 1 && buffer.get(pos + 2) != 4))
            throw new SSLException(messages[1]);
        ProtocolVersion version;
        int length;
        if(v3Header)
        {
            version = ProtocolVersion.valueOf(buffer.get(pos + 1), buffer.get(pos + 2));
            if(version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major)
                throw new SSLException(messages[2] + version);
            v3Format = true;
            int high = buffer.get(pos + 3) & 0xff;
            int low = buffer.get(pos + 4) & 0xff;
            // The 16-bit length excludes the 5-byte header. For example, header bytes 17 03 03 01
            // 00 give (1 << 8) + 0 + 5 = 261.
            length = (high << 8) + low + 5;
        } else
        {
            version = ProtocolVersion.valueOf(buffer.get(pos + 3), buffer.get(pos + 4));
            // The SSLv2 hello version is accepted here even when it falls outside the MIN..MAX
            // range.
            if((version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major) && version.version != ProtocolVersion.SSL20_HELLO.version)
                throw new SSLException(messages[2] + version);
            byte lengthMask = (byte)(shortHeader ? 127 : 63);
            // The low bits of the first byte and the second byte form the body length, plus the
            // header size. For example, 0x80 0x2E gives (0 << 8) + 46 + 2 = 48.
            length = ((firstByte & lengthMask) << 8) + (buffer.get(pos + 1) & 0xff) + (shortHeader ? 2 : 3);
        }
        return length;
    }

    ByteBuffer decrypt(MAC mac, CipherBox box, ByteBuffer buffer)
        throws BadPaddingException
    {
        if(handshaking)
        {
            // Handshake records were read into ReadBuffer's own buffer, so they are decrypted
            // there and no slice is returned.
            decryptBuffered(mac, box);
            return emptyBuffer;
        }
        BadPaddingException failure = null;
        int macLength = mac.macLength();
        int remaining = buffer.remaining();
        if(!box.isNull())
        {
            if(!box.hasFullRecord(macLength, remaining))
                throw new BadPaddingException(messages[9]);
            try
            {
                box.decrypt(buffer, macLength, getContentType());
            }
            catch(BadPaddingException e)
            {
                // The padding failure is held instead of thrown at once, so the MAC is still
                // checked before the method exits.
                failure = e;
            }
            finally
            {
                // Moves the position back to the start so the MAC checks below read from the first
                // content byte.
                buffer.rewind();
            }
        }
        if(macLength != 0)
        {
            int contentLimit = buffer.limit() - macLength;
            if(buffer.remaining() < macLength)
            {
                if(failure == null)
                    failure = new BadPaddingException(messages[6]);
                // When the decrypted data is shorter than a MAC, the limit is reset from the
                // original length so the MAC computation still has bytes to work on.
                contentLimit = remaining - macLength;
                buffer.limit(remaining);
            }
            boolean macMismatch = verifyMac(getContentType(), buffer, mac, false);
            if(macMismatch && failure == null)
                failure = new BadPaddingException(messages[8]);
            if(box.isExplicitIv())
            {
                // For explicit-IV ciphers, extra simulated MAC work is run over bytes of buf, and
                // its length may not exceed buf.
                int extraLength = remainingMacLength(mac, remaining, contentLimit);
                if(extraLength > buf.length)
                    throw new RuntimeException(messages[7]);
                verifyMacBytes(getContentType(), buf, 0, extraLength, mac, true);
            }
            // Strips the MAC, so the returned slice holds only the content.
            buffer.limit(contentLimit);
        }
        if(failure != null)
            throw failure;
        else
            return buffer.slice();
    }

    // Returns true when the received MAC does not match the computed one
    private static boolean verifyMac(byte contentType, ByteBuffer buffer, MAC mac, boolean isSimulated)
    {
        int macLength = mac.macLength();
        int limit = buffer.limit();
        int macStart = limit - macLength;
        // The MAC is computed over the content only, so the limit is moved to where the received
        // MAC starts.
        buffer.limit(macStart);
        byte computed[] = mac.compute(contentType, buffer, isSimulated);
        if(computed == null || macLength != computed.length)
            throw new RuntimeException(messages[0]);
        buffer.position(macStart);
        buffer.limit(limit);
        try
        {
            int counts[] = countMatches(buffer, computed);
            return counts[0] != 0;
        }
        finally
        {
            // Leaves the buffer positioned at the start and limited to the content, the state that
            // decrypt relies on afterwards.
            buffer.rewind();
            buffer.limit(macStart);
        }
    }

    // Compares every byte so the time taken does not depend on where a mismatch is
    private static int[] countMatches(ByteBuffer buffer, byte expected[])
    {
        // Index 0 counts differing bytes and index 1 counts equal ones.
        int counts[] = {
            0, 0
        };
        for(int i = 0; i < expected.length; i++)
            if(buffer.get() != expected[i])
                counts[0]++;
            else
                counts[1]++;

        return counts;
    }

    @Override
    void writeRecord(OutputStream out, byte data[], int offset, int length)
        throws IOException
    {
        // The given stream is not used. The bytes are copied into a fresh buffer, which is flipped
        // ready for sending.
        ByteBuffer buffer = ByteBuffer.allocate(length).put(data, offset, length).flip();
        engine.transport.send(buffer);
    }

    ByteBuffer readRecord(ByteBuffer buffer)
        throws IOException
    {
        // Only v3 application-data records are sliced here. Every other record, including any
        // SSLv2 hello, goes through ReadBuffer's parsing.
        if(v3Format && buffer.get(buffer.position()) == 23)
        {
            handshaking = false;
            int pos = buffer.position();
            int limit = buffer.limit();
            ProtocolVersion version = ProtocolVersion.valueOf(buffer.get(pos + 1), buffer.get(pos + 2));
            if(version.version < ProtocolVersion.MIN.version || version.major > ProtocolVersion.MAX.major)
                throw new SSLException(messages[2] + version);
            int length = getRecordLength(buffer);
            assert length > 0;
            if(debug != null && Debug.isOn(messages[4]))
                try
                {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    // Limits the dump to this one record.
                    buffer.limit(pos + length);
                    ByteBuffer dump = buffer.duplicate();
                    System.out.println(messages[3] + length);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(dump, bOut);
                    System.out.println(bOut.toString(messages[5]));
                }
                catch(IOException e) { }
            // Returns only the payload after the 5-byte header, then moves the source buffer past
            // the record and restores its limit.
            buffer.position(pos + 5);
            buffer.limit(pos + length);
            ByteBuffer record = buffer.slice();
            buffer.position(buffer.limit());
            buffer.limit(limit);
            return record;
        } else
        {
            handshaking = true;
            readFrom(new InputBuffer(buffer), null);
            return emptyBuffer;
        }
    }

    private static final String messages[];

    /**
     * Cycles through five values by character index.
     */
    private static int key(int index)
    {
        switch(index % 5)
        {
        case 0:
            return 26;

        case 1:
            return 87;

        case 2:
            return 52;

        case 3:
            return 84;

        default:
            return 35;
        }
    }

    // Decodes the obfuscated message strings
    static 
    {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", ""
        };
        String decoded[] = new String[encoded.length];
        for(int n = 0; n < encoded.length; n++)
        {
            char chars[] = encoded[n].toCharArray();
            for(int i = 0; i < chars.length; i++)
                chars[i] ^= (char)key(i);

            decoded[n] = (new String(chars)).intern();
        }
        messages = decoded;
    }

}
