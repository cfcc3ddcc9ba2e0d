/*
 * Tests the record output path: an OutputRecordBuffer or EngineOutputRecord collects plaintext,
 * seal appends a MAC and then encrypts with a CipherBox, and writeRecord or sendRecord emits
 * framed records. The open helper reverses that work with a fresh MAC and a decrypting CipherBox
 * and checks each header. clientHello builds a TLS 1.0 ClientHello with fixed random bytes, so
 * outputs can be compared byte for byte. Besides plain V3 records, the tests cover a record held
 * back and sent in front of the next one, the SSLv2-format first ClientHello, sendRecord refusing
 * application data, and how sendAppData splits data into records.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordOutputTest
{
	/**
	 * Fixed AES key, IV and HMAC key: sender and receiver each build their own CipherBox and MAC
	 * from these, and only matching values let open reverse what was sent.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES");
	private static final IvParameterSpec IV = new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
	private static final SecretKeySpec MAC_KEY = new SecretKeySpec("mac key for the test".getBytes(StandardCharsets.US_ASCII), "HmacSHA1");

	/**
	 * Each call makes a new CipherBox whose CBC state starts from IV, so an encrypting box and a
	 * decrypting box made for the same stream stay in step.
	 */
	private static CipherBox box(ProtocolVersion version, boolean encrypt) throws Exception
	{
		return CipherBox.create(version, CipherSuites.AES_128_CBC, KEY, IV, new SecureRandom(), encrypt);
	}

	/**
	 * Each call makes a new MAC, whose sequence numbering starts again, so open's MAC lines up
	 * record by record with the one the sender used.
	 */
	private static MAC mac(ProtocolVersion version) throws Exception
	{
		return new MAC(version, "SHA-1", MAC_KEY);
	}

	// decrypts every record in data, checks its header and MAC, and returns the contents
	private static List<byte[]> open(byte[] data, byte type, ProtocolVersion version, MAC mac, CipherBox box) throws Exception
	{
		List<byte[]> contents = new ArrayList<>();
		int at = 0;
		// Each pass reads one record: a 5-byte header of type, major, minor and a two-byte
		// big-endian length, then that many bytes of ciphertext.
		while (at < data.length)
		{
			assertEquals(type, data[at]);
			assertEquals(version.major, data[at + 1]);
			assertEquals(version.minor, data[at + 2]);
			// Masking with 0xff stops a high byte from being sign-extended; for example, 0x01
			// followed by 0x50 gives 256 + 80 = 336.
			int length = ((data[at + 3] & 0xff) << 8) | (data[at + 4] & 0xff);
			byte[] record = Arrays.copyOfRange(data, at + 5, at + 5 + length);
			// decrypt returns the plaintext length with the MAC still attached, so subtracting
			// macLength leaves n, the content length, and the tag sits at n .. n + macLength.
			int n = box.decrypt(record, 0, length, mac.macLength(), type) - mac.macLength();
			// compute with false moves the MAC's sequence number on, so records must be opened in
			// the order they were sent.
			assertArrayEquals(mac.compute(type, record, 0, n, false), Arrays.copyOfRange(record, n, n + mac.macLength()));
			contents.add(Arrays.copyOf(record, n));
			at += 5 + length;
		}
		return contents;
	}

	/**
	 * The body is version 3.1, the 32 bytes 100..131, an empty session id, the cipher suite list
	 * and one compression method 0. Its length is 39 + 2 × suites: 43 for two suites, or 47 with
	 * the 4-byte message header.
	 */
	private static byte[] clientHello(int... suites)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(3);
		body.write(1);
		for (int i = 0; i < 32; i++)
			body.write(100 + i);
		body.write(0);
		body.write(0);
		// The list length is written as 0 followed by one byte, so it holds only for up to 127
		// suites; ByteArrayOutputStream.write keeps just the low 8 bits of each int.
		body.write(suites.length * 2);
		for (int suite : suites)
		{
			// Each suite is written big-endian, so 0xC009 gives 0xC0 and then 0x09.
			body.write(suite >> 8);
			body.write(suite);
		}
		body.write(1);
		body.write(0);
		return message(1, body.toByteArray());
	}

	/**
	 * The type goes into the top byte of one big-endian int and the body length into its low three
	 * bytes, so bodies must stay under 2^24 bytes; type 1 with a 43-byte body gives 01 00 00 2B.
	 */
	private static byte[] message(int handshakeType, byte[] body)
	{
		ByteBuffer message = ByteBuffer.allocate(4 + body.length).putInt(handshakeType << 24 | body.length).put(body);
		return message.array();
	}

	/**
	 * The record has type 22 and version 3.1 and buffers data as plaintext; the tests afterwards
	 * compare what the sink collected.
	 */
	private static OutputRecordBuffer handshakeRecord(FragmentSink sink, byte[] data)
	{
		OutputRecordBuffer record = new OutputRecordBuffer((byte) 22);
		record.setProtocolVersion(ProtocolVersion.TLS10);
		record.setSink(sink);
		record.write(data, 0, data.length);
		return record;
	}

	// appends the MAC, then encrypts
	private static void seal(OutputRecordBuffer record, MAC mac, CipherBox box) throws Exception
	{
		// The MAC is taken over the plaintext and encrypted along with it; swapping the two calls
		// would MAC the ciphertext, and open's check would no longer match.
		record.addMac(mac);
		record.encrypt(box);
	}

	@Test
	void handshakeRecordIsMacedAndEncrypted() throws Exception
	{
		ProtocolVersion version = ProtocolVersion.TLS10;
		byte[] hello = clientHello(0x002F, 0x0035);
		FragmentSink sink = new FragmentSink();
		OutputRecordBuffer record = handshakeRecord(sink, hello);
		// The buffered message starts with handshake type 1, so the record reports type 1 and not
		// 3.
		assertTrue(record.hasHandshakeType((byte) 1));
		assertFalse(record.hasHandshakeType((byte) 3));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		seal(record, mac(version), box(version, true));
		// The record comes out at 5 + 80 bytes: 47 hello bytes plus the 20-byte MAC make 67, and
		// the padding, which always includes its length byte, takes that to the next multiple of
		// 16.
		record.writeRecord(out, false, null);

		// content, 20-byte MAC and padding make a whole number of 16-byte blocks
		assertEquals(5 + (hello.length + 20 + 16) / 16 * 16, out.size());
		List<byte[]> contents = open(out.toByteArray(), (byte) 22, version, mac(version), box(version, false));
		assertEquals(1, contents.size());
		assertArrayEquals(hello, contents.get(0));
		// The sink holds the plaintext hello, not the encrypted record.
		assertArrayEquals(hello, sink.toByteArray());
	}

	@Test
	void heldRecordGoesOutInFrontOfTheNextRecord() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream held = new ByteArrayOutputStream();
		OutputRecordBuffer changeCipherSpec = new OutputRecordBuffer((byte) 20);
		changeCipherSpec.setProtocolVersion(ProtocolVersion.TLS10);
		changeCipherSpec.write(1);
		// With true, the finished record goes into held instead of out; it is not sealed, so held
		// gets six plain bytes: type 20, version 3.1, length 1, content 1.
		changeCipherSpec.writeRecord(out, true, held);
		assertEquals(0, out.size());
		byte[] ccs = { 20, 3, 1, 0, 1, 1 };
		assertArrayEquals(ccs, held.toByteArray());

		OutputRecordBuffer handshake = handshakeRecord(new FragmentSink(), new byte[] { 0, 0, 0, 0 });
		seal(handshake, MAC.NULL_INSTANCE, CipherBox.NULL_INSTANCE);
		// Passing held writes its bytes ahead of this record and empties held, so out gets 6 + 9
		// bytes in one go.
		handshake.writeRecord(out, false, held);
		assertArrayEquals(new byte[] { 20, 3, 1, 0, 1, 1, 22, 3, 1, 0, 4, 0, 0, 0, 0 }, out.toByteArray());
		assertEquals(0, held.size());

		// the held bytes went out once; the next record goes alone
		out.reset();
		// The same buffer takes new content; the expected output shows that writeRecord left it
		// empty, since only the 4 new bytes appear.
		handshake.write(new byte[] { 14, 0, 0, 0 });
		seal(handshake, MAC.NULL_INSTANCE, CipherBox.NULL_INSTANCE);
		handshake.writeRecord(out, false, held);
		assertArrayEquals(new byte[] { 22, 3, 1, 0, 4, 14, 0, 0, 0 }, out.toByteArray());
	}

	@Test
	void firstClientHelloGoesOutInSslV2Format() throws Exception
	{
		byte[] hello = clientHello(0x0003, 0x0005, 0x000A, 0xC009, 0x002F, 0x00FF);
		FragmentSink sink = new FragmentSink();
		OutputRecordBuffer record = handshakeRecord(sink, hello);
		// With the hello version set to SSL20_HELLO, the first ClientHello is expected to be
		// written in SSLv2 form.
		record.setHelloVersion(ProtocolVersion.SSL20_HELLO);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		seal(record, MAC.NULL_INSTANCE, CipherBox.NULL_INSTANCE);
		record.writeRecord(out, false, null);

		// a V2 cipher kind follows only the V3 suites that have one; 0xC009 has none
		ByteBuffer v2 = ByteBuffer.allocate(2 + 9 + 24 + 32);
		// The two-byte header has its top bit set and holds the length 9 + 24 + 32 = 65, which
		// gives 0x8041.
		v2.putShort((short) (0x8000 | 9 + 24 + 32));
		// Message type 1, version 3.1, cipher spec length 24, session id length 0 and challenge
		// length 32.
		v2.put(new byte[] { 1, 3, 1, 0, 24, 0, 0, 0, 32 });
		// Eight 3-byte specs make 24: each of the six V3 suites as 0 plus its two bytes, with a V2
		// kind inserted after 0x0003 and after 0x000A.
		v2.put(new byte[] { 0, 0, 3, 2, 0, (byte) 0x80, 0, 0, 5, 0, 0, 10, 7, 0, (byte) 0xC0, 0, (byte) 0xC0, 9, 0, 0, 0x2F, 0, 0, (byte) 0xFF });
		// The challenge is the hello's 32 random bytes, at offset 6, after the 4-byte message
		// header and the 2 version bytes.
		v2.put(hello, 6, 32);
		assertArrayEquals(v2.array(), out.toByteArray());
		// The sink gets the V2 message without its 2-byte header.
		assertArrayEquals(Arrays.copyOfRange(v2.array(), 2, v2.capacity()), sink.toByteArray());

		// only the first one: a later ClientHello is a V3 record
		out.reset();
		record.write(hello, 0, hello.length);
		seal(record, MAC.NULL_INSTANCE, CipherBox.NULL_INSTANCE);
		record.writeRecord(out, false, null);
		// A normal 5-byte header follows: type 22, version 3.1 and length 55, which fits in the
		// low byte.
		byte[] v3 = ByteBuffer.allocate(5 + hello.length).put(new byte[] { 22, 3, 1, 0, (byte) hello.length }).put(hello).array();
		assertArrayEquals(v3, out.toByteArray());
	}

	@Test
	void engineSendRecordPutsAlertOnTransport() throws Exception
	{
		// The Transport inside the context collects what EngineOutputRecord sends, so its size
		// shows whether anything went out.
		HandshakeContext context = new HandshakeContext(new Transport());
		EngineOutputRecord alert = new EngineOutputRecord((byte) 21, context);
		alert.setProtocolVersion(ProtocolVersion.TLS11);
		// An empty record is not sent, so nothing reaches the transport.
		alert.sendRecord(MAC.NULL_INSTANCE, CipherBox.NULL_INSTANCE);
		assertEquals(0, context.transport.size());
		alert.write(new byte[] { 2, 40 });
		// Two content bytes go out as one TLS 1.1 record with header 21, 3, 2 and length 2.
		alert.sendRecord(MAC.NULL_INSTANCE, CipherBox.NULL_INSTANCE);
		assertArrayEquals(new byte[] { 21, 3, 2, 0, 2, 2, 40 }, context.transport.toByteArray());

		EngineOutputRecord appData = new EngineOutputRecord((byte) 23, context);
		// sendRecord is expected to refuse a type 23 record with a RuntimeException; these tests
		// send such data through sendAppData instead.
		assertThrows(RuntimeException.class, () -> appData.sendRecord(MAC.NULL_INSTANCE, CipherBox.NULL_INSTANCE));
	}

	// sends data in one sendAppData call; returns the decrypted record contents and the bytes left unsent
	private static List<byte[]> sendAppData(ProtocolVersion version, byte[] data, int[] left) throws Exception
	{
		EngineOutputRecord output = new EngineOutputRecord((byte) 23, new HandshakeContext(new Transport()));
		output.setProtocolVersion(version);
		ByteBuffer source = ByteBuffer.wrap(data);
		// The output buffer has data.length + 512 bytes, which is room for the headers, MACs,
		// padding and IVs of the records; left reports whatever stays in source.
		FragmentBuffer fragments = new FragmentBuffer(new ByteBuffer[] { source }, ByteBuffer.allocate(data.length + 512));
		output.sendAppData(fragments, mac(version), box(version, true));
		left[0] = source.remaining();
		// flip makes the region from 0 to the position sendAppData reached readable as records.
		ByteBuffer records = fragments.buffer.flip();
		byte[] bytes = Arrays.copyOf(records.array(), records.limit());
		return open(bytes, (byte) 23, version, mac(version), box(version, false));
	}

	@Test
	void appDataIsSplitOneByteFirstOnlyBeforeTls11() throws Exception
	{
		byte[] data = "application data sent in one call".getBytes(StandardCharsets.US_ASCII);
		int[] left = new int[1];
		// Under TLS 1.0 the 33 bytes go out as two records, 1 byte and then 32; under TLS 1.1 they
		// go out as one record of 33.
		List<byte[]> tls10 = sendAppData(ProtocolVersion.TLS10, data, left);
		assertEquals(2, tls10.size());
		assertArrayEquals(Arrays.copyOf(data, 1), tls10.get(0));
		assertArrayEquals(Arrays.copyOfRange(data, 1, data.length), tls10.get(1));
		assertEquals(0, left[0]);

		List<byte[]> tls11 = sendAppData(ProtocolVersion.TLS11, data, left);
		assertEquals(1, tls11.size());
		assertArrayEquals(data, tls11.get(0));
		assertEquals(0, left[0]);
	}

	@Test
	void appDataRecordHoldsAtMost16384Bytes() throws Exception
	{
		byte[] data = new byte[40000];
		// Random content means that a record carrying the wrong bytes cannot match by chance.
		new SecureRandom().nextBytes(data);
		for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.TLS11 })
		{
			int[] left = new int[1];
			List<byte[]> contents = sendAppData(version, data, left);
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			for (byte[] content : contents)
			{
				// 16384 is 2^14, the TLS limit on a record's plaintext.
				assertTrue(content.length <= 16384, version + ": " + content.length);
				sent.write(content);
			}
			// Every byte is either in a record or left in source, and what was sent is the leading
			// part of data in order; the test does not require all 40000 bytes to go out in one
			// call.
			assertEquals(data.length, sent.size() + left[0], version.toString());
			assertArrayEquals(Arrays.copyOf(data, sent.size()), sent.toByteArray());
		}
	}
}
