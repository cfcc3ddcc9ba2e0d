/*
 * Exercises the inbound record path by producing records with EngineOutputRecord or
 * OutputRecordBuffer, using AES-128-CBC and HMAC-SHA1 under TLS 1.1, and reading them back through
 * Ssl3RecordLayer, ReadBuffer or RecordReader. Each test builds separate write and read MAC and
 * CipherBox objects from the same fixed keys, because a MAC's sequence number advances per record
 * and the two sides must move in step. The tests cover header parsing, decryption and tamper
 * detection, buffering of handshake content, SSLv2 hello handling, and RecordReader's close and
 * error behaviour.
 */
package com.ibm.jsse2;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordInputTest
{
	/**
	 * Twenty ASCII characters, the HMAC-SHA1 output size, shared by both directions.
	 */
	private static final String MAC_KEY = "twenty byte hmac key";

	private static CipherBox cipher(boolean encrypt) throws Exception
	{
		SecretKeySpec key = new SecretKeySpec("sixteen byte key".getBytes(US_ASCII), "AES");
		// The key is sixteen ASCII characters, for AES-128, and both sides start from the same
		// zero IV.
		return CipherBox.create(ProtocolVersion.TLS11, CipherSuites.AES_128_CBC, key, new IvParameterSpec(new byte[16]), new SecureRandom(), encrypt);
	}

	private static MAC mac(String key) throws Exception
	{
		return new MAC(ProtocolVersion.TLS11, "SHA-1", new SecretKeySpec(key.getBytes(US_ASCII), "HmacSHA1"));
	}

	private static byte[] bytes(ByteBuffer buffer)
	{
		// The source buffer is drained, leaving its position at its limit.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	// the application record that EngineOutputRecord makes of text
	private static ByteBuffer appRecord(HandshakeContext context, String text, MAC mac, CipherBox box) throws Exception
	{
		EngineOutputRecord output = new EngineOutputRecord((byte) 23, context);
		output.setProtocolVersion(ProtocolVersion.TLS11);
		ByteBuffer data = ByteBuffer.wrap(text.getBytes(US_ASCII));
		// The extra 256 bytes leave room for the record header, MAC and padding.
		FragmentBuffer fragments = new FragmentBuffer(new ByteBuffer[] { data }, ByteBuffer.allocate(data.remaining() + 256));
		output.sendAppData(fragments, mac, box);
		fragments.buffer.flip();
		return fragments.buffer;
	}

	// a TLS 1.0 ClientHello handshake message with no session id
	private static byte[] clientHello(byte[] random, byte[] suites)
	{
		// The body is version 3.1, the random, an empty session id, a 2-byte suites length, the
		// suites, and one null compression method: 2 + 32 + 1 + 2 + 8 + 2 = 47 bytes here.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(3);
		body.write(1);
		body.writeBytes(random);
		body.write(0);
		body.write(0);
		// Only the low byte of the suites length is written after the zero high byte, so callers
		// must pass fewer than 256 suite bytes.
		body.write(suites.length);
		body.writeBytes(suites);
		body.write(1);
		body.write(0);
		ByteArrayOutputStream hello = new ByteArrayOutputStream();
		// Handshake type 1 with a 24-bit length whose top two bytes are zero, which holds only
		// while the body stays under 256 bytes.
		hello.writeBytes(new byte[] { 1, 0, 0, (byte) body.size() });
		hello.writeBytes(body.toByteArray());
		return hello.toByteArray();
	}

	@Test
	void getRecordLengthReadsV3AndV2HeadersAndRefusesOthers() throws Exception
	{
		Ssl3RecordLayer v3 = new Ssl3RecordLayer(new HandshakeContext(new Transport()));
		// Four bytes are fewer than a 5-byte header, and the test expects -1 rather than an
		// exception.
		assertEquals(-1, v3.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 3, 1, 1 })));
		// The expected length is 0x0123 = 291 fragment bytes plus the 5-byte header, 296 in all.
		assertEquals(0x0123 + 5, v3.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 3, 2, 1, 0x23 })));
		// once a V3 record was seen, application data is V3 too
		assertEquals(16 + 5, v3.getRecordLength(ByteBuffer.wrap(new byte[] { 23, 3, 2, 0, 16 })));

		Ssl3RecordLayer v2 = new Ssl3RecordLayer(new HandshakeContext(new Transport()));
		// A fresh layer is used because the first one has already seen a V3 header. The SSLv2
		// length is (0x81 & 0x7f) << 8 | 0x34 = 308, plus 2 header bytes.
		assertEquals(0x0134 + 2, v2.getRecordLength(ByteBuffer.wrap(new byte[] { (byte) 0x81, 0x34, 1, 3, 1 })));

		// Expected refusals: application data before any V3 handshake header, a first byte that is
		// neither a V3 type nor high-bit, an SSLv2 message type 2, a V3 header with version 2.0,
		// and an SSLv2 hello with version 1.0.
		for (byte[] garbage : new byte[][] { { 23, 3, 1, 0, 16 }, { 0x47, 0x45, 0x54, 0x20, 0x2f }, { (byte) 0x80, 0x20, 2, 3, 1 }, { 22, 2, 0, 0, 16 }, { (byte) 0x80, 0x20, 1, 1, 0 } })
		{
			// Each case gets its own layer so that no earlier case has switched it to V3.
			Ssl3RecordLayer input = new Ssl3RecordLayer(new HandshakeContext(new Transport()));
			assertThrows(SSLException.class, () -> input.getRecordLength(ByteBuffer.wrap(garbage)), Arrays.toString(garbage));
		}
	}

	@Test
	void engineApplicationRecordDecryptsAndAFlippedByteFails() throws Exception
	{
		HandshakeContext context = new HandshakeContext(new Transport());
		MAC writeMac = mac(MAC_KEY), readMac = mac(MAC_KEY);
		CipherBox writeBox = cipher(true), readBox = cipher(false);
		Ssl3RecordLayer input = new Ssl3RecordLayer(context);

		// application data is taken only once a V3 header was seen
		input.getRecordLength(ByteBuffer.wrap(new byte[] { 22, 3, 2, 0, 64 }));
		ByteBuffer record = appRecord(context, "first application data", writeMac, writeBox);
		// For a complete record, the reported length is the whole record, header included.
		assertEquals(record.remaining(), input.getRecordLength(record));
		ByteBuffer content = input.decrypt(readMac, readBox, input.readRecord(record));
		assertEquals("first application data", new String(bytes(content), US_ASCII));
		assertFalse(record.hasRemaining());

		record = appRecord(context, "second application data", writeMac, writeBox);
		// a byte of the explicit IV: the padding stays good, the content and its MAC do not
		record.put(5, (byte) (record.get(5) ^ 1));
		// Reading the tampered record still succeeds; the test expects the altered IV byte to
		// surface only at decrypt, as BadPaddingException.
		ByteBuffer fragment = input.readRecord(record);
		assertThrows(BadPaddingException.class, () -> input.decrypt(readMac, readBox, fragment));
	}

	@Test
	void handshakeRecordIsBufferedAndDecryptedInPlace() throws Exception
	{
		HandshakeContext context = new HandshakeContext(new Transport());
		MAC writeMac = mac(MAC_KEY), readMac = mac(MAC_KEY);
		CipherBox writeBox = cipher(true), readBox = cipher(false);
		EngineOutputRecord handshake = new EngineOutputRecord((byte) 22, context);
		handshake.setProtocolVersion(ProtocolVersion.TLS11);
		handshake.setSink(new FragmentSink());
		// A Finished message: type 20, a 24-bit length of 12, then 12 verify bytes, 16 bytes in
		// all.
		byte[] finished = { 20, 0, 0, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		handshake.write(finished);
		handshake.sendRecord(writeMac, writeBox);
		// The application record reuses the write pair, so its sequence number follows the
		// handshake record's, and it lands on the transport right after it.
		context.transport.send(appRecord(context, "after the handshake", writeMac, writeBox));

		Ssl3RecordLayer input = new Ssl3RecordLayer(context);
		ByteBuffer received = ByteBuffer.wrap(context.transport.toByteArray());
		// A handshake record decrypts to an empty buffer; its content stays in the layer and is
		// read as a stream through available and readAllBytes.
		assertEquals(0, input.decrypt(readMac, readBox, input.readRecord(received)).remaining());
		assertEquals(22, input.getContentType());
		assertEquals(finished.length, input.available());
		assertArrayEquals(finished, input.readAllBytes());

		// the handshake record switched the layer to V3: application data follows
		ByteBuffer content = input.decrypt(readMac, readBox, input.readRecord(received));
		assertEquals("after the handshake", new String(bytes(content), US_ASCII));
		assertFalse(received.hasRemaining());
	}

	@Test
	void sslV2ServerHelloIsAnsweredWithNoCipherErrorAndRefused() throws Exception
	{
		HandshakeContext context = new HandshakeContext(new Transport());
		Ssl3RecordLayer input = new Ssl3RecordLayer(context);
		// An SSLv2 header with length 11 and message type 4, 13 bytes in all.
		ByteBuffer serverHello = ByteBuffer.wrap(new byte[] { (byte) 0x80, 11, 4, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0 });
		assertThrows(SSLException.class, () -> input.readRecord(serverHello));
		// The NO-CIPHER-ERROR reply is expected on context.transport before the exception is seen.
		assertArrayEquals(new byte[] { (byte) 0x80, 3, 0, 0, 1 }, context.transport.toByteArray());

		// a record from the middle of a larger array goes out as that range alone
		context.transport.reset();
		// With a null stream, the bytes still reach the transport, and only the 7 bytes from
		// offset 1 are expected there.
		input.writeRecord(null, new byte[] { 9, 21, 3, 1, 0, 2, 2, 40, 9 }, 1, 7);
		assertArrayEquals(new byte[] { 21, 3, 1, 0, 2, 2, 40 }, context.transport.toByteArray());
	}

	@Test
	void sslV2ClientHelloReadsBackAsTheV3ClientHello() throws Exception
	{
		byte[] random = new byte[32];
		// The random bytes are distinct (100 to 131), so any misplaced byte makes the round-trip
		// comparison fail.
		for (int i = 0; i < random.length; i++)
			random[i] = (byte) (100 + i);
		// suites with and without an SSLv2 equivalent
		byte[] suites = { 0, 4, 0, 0x0a, 0, 0x2f, (byte) 0xc0, 0x13 };
		byte[] hello = clientHello(random, suites);

		OutputRecordBuffer output = new OutputRecordBuffer((byte) 22);
		FragmentSink sink = new FragmentSink();
		output.setSink(sink);
		// The SSLv2 hello version is expected to make the record go out in SSLv2 format, as the
		// header assertions below check.
		output.setHelloVersion(ProtocolVersion.SSL20_HELLO);
		output.write(hello);
		// The null MAC and null cipher add no MAC bytes and no encryption.
		output.addMac(MAC.NULL_INSTANCE);
		output.encrypt(CipherBox.NULL_INSTANCE);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		output.writeRecord(wire, false, null);

		byte[] v2 = wire.toByteArray();
		// The top bit is set and the next bit is clear: a 2-byte SSLv2 header.
		assertEquals(0x80, v2[0] & 0xc0);
		// The 15-bit length counts every byte after the 2-byte header.
		assertEquals(v2.length - 2, ((v2[0] & 0x7f) << 8) + (v2[1] & 0xff));
		assertEquals(1, v2[2]);
		// the handshake hash covers the message without its 2-byte header
		assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), sink.toByteArray());

		ReadBuffer input = new ReadBuffer();
		// A null OutputStream works because ReadBuffer writes only when refusing an SSLv2
		// ServerHello.
		assertTrue(input.readFrom(new ByteArrayInputStream(v2), null));
		assertEquals(22, input.getContentType());
		// Equality requires that every V3 suite went out as a 3-byte spec with a leading zero and
		// the random as a 32-byte challenge, since readV2ClientHello keeps only zero-led specs and
		// right-aligns the challenge.
		assertArrayEquals(hello, input.readAllBytes());
	}

	// one record of the type, as OutputRecordBuffer writes it
	private static void writeRecord(ByteArrayOutputStream out, int type, byte[] content, MAC mac, CipherBox box) throws Exception
	{
		OutputRecordBuffer record = new OutputRecordBuffer((byte) type);
		record.setProtocolVersion(ProtocolVersion.TLS11);
		record.write(content);
		// The MAC is added before encryption, so it covers the plaintext, as decryptBuffered
		// expects when it checks after decrypting.
		record.addMac(mac);
		record.encrypt(box);
		record.writeRecord(out, false, null);
	}

	@Test
	void recordReaderReadsApplicationDataUntilCloseNotify() throws Exception
	{
		MAC writeMac = mac(MAC_KEY);
		CipherBox writeBox = cipher(true);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// All four records share the write pair, so their sequence numbers run 0 to 3 in order.
		writeRecord(wire, 23, "first record".getBytes(US_ASCII), writeMac, writeBox);
		writeRecord(wire, 23, "second record".getBytes(US_ASCII), writeMac, writeBox);
		// A warning-level alert (1) with description 0, which RecordReader treats as close_notify.
		writeRecord(wire, 21, new byte[] { 1, 0 }, writeMac, writeBox);
		writeRecord(wire, 23, "after close_notify".getBytes(US_ASCII), writeMac, writeBox);

		// The reader gets a fresh MAC from the same key, so its sequence number starts at 0 like
		// the writer's.
		RecordReader reader = new RecordReader(new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream(), mac(MAC_KEY), cipher(false));
		ReadBuffer buffer = new ReadBuffer();
		for (String expected : new String[] { "first record", "second record" })
		{
			reader.readRecord(buffer);
			assertTrue(buffer.isValid());
			assertEquals(expected, new String(buffer.readAllBytes(), US_ASCII));
			assertFalse(reader.isClosed());
		}
		// The third call reads the alert, marks the reader closed and stops before the fourth
		// record. The buffer stays invalid because readFrom clears the flag first.
		reader.readRecord(buffer);
		assertTrue(reader.isClosed());
		assertFalse(buffer.isValid());
	}

	@Test
	void recordReaderBadMacComesOutAsSslException() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The MAC key differs but the cipher matches, so decryption and padding pass and only the
		// MAC check fails.
		writeRecord(wire, 23, "forged record".getBytes(US_ASCII), mac("another hmac key 20b"), cipher(true));

		RecordReader reader = new RecordReader(new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream(), mac(MAC_KEY), cipher(false));
		ReadBuffer buffer = new ReadBuffer();
		// readRecord lets the BadPaddingException escape and does not close the reader itself.
		BadPaddingException badMac = assertThrows(BadPaddingException.class, () -> reader.readRecord(buffer));
		assertFalse(buffer.isValid());
		// handleException closes the reader and wraps the non-IOException in an SSLException,
		// keeping the original as its cause.
		SSLException thrown = assertThrows(SSLException.class, () -> reader.handleException(badMac));
		assertSame(badMac, thrown.getCause());
		assertTrue(reader.isClosed());
	}
}
