/*
 * Generates random AES-128, HMAC-SHA1 and IV material, builds matching write and read CipherBox
 * and MAC pairs, and passes records through one HandshakeContext whose Transport collects what the
 * output records send. One handshake record goes first so the Ssl3RecordLayer reader will take
 * application data. Then each argument is wrapped by sendAppData, copied onto the transport and
 * read back by readRecords. Writer and reader must handle the same records in the same order,
 * because each MAC's sequence number advances once per record.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends each argument as application data through EngineOutputRecord with
 * AES-128-CBC and HMAC-SHA1 under TLS 1.0, and reads the records back
 * through Ssl3RecordLayer.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// With no arguments, only the usage line is printed, before any key material is made.
		if (args.length == 0)
		{
			System.out.println("usage: bash example/run <text> [<text> ...]");
			return;
		}
		SecureRandom random = new SecureRandom();
		// 16 bytes suit the AES-128 key and the CBC IV; 20 bytes match the HMAC-SHA1 output size.
		byte[] key = new byte[16], macKey = new byte[20], iv = new byte[16];
		random.nextBytes(key);
		random.nextBytes(macKey);
		random.nextBytes(iv);
		ProtocolVersion version = ProtocolVersion.TLS10;
		SecretKeySpec cipherKey = new SecretKeySpec(key, "AES");
		// Both boxes use the same key and IV, and the last argument picks the encrypting or the
		// decrypting side; a different IV on one side would break the first block.
		CipherBox writeBox = CipherBox.create(version, CipherSuites.AES_128_CBC, cipherKey, new IvParameterSpec(iv), random, true);
		CipherBox readBox = CipherBox.create(version, CipherSuites.AES_128_CBC, cipherKey, new IvParameterSpec(iv), random, false);
		// Each direction gets its own MAC object because compute advances its sequence number; one
		// shared object would advance twice per record, and the reader would check the wrong
		// number.
		MAC writeMac = new MAC(version, "SHA-1", new SecretKeySpec(macKey, "HmacSHA1"));
		MAC readMac = new MAC(version, "SHA-1", new SecretKeySpec(macKey, "HmacSHA1"));

		HandshakeContext context = new HandshakeContext(new Transport());
		Ssl3RecordLayer input = new Ssl3RecordLayer(context);
		// the reader takes application data only after a handshake record: send a HelloRequest first
		EngineOutputRecord handshake = new EngineOutputRecord((byte) 22, context);
		handshake.setProtocolVersion(version);
		handshake.setSink(new FragmentSink());
		// Four zero bytes are handshake type 0 with a zero 24-bit length: an empty message.
		handshake.write(new byte[4]);
		// This record uses sequence number 0 on the write side, so the reader must read it before
		// any application record.
		handshake.sendRecord(writeMac, writeBox);
		readRecords(input, context.transport, readMac, readBox);

		EngineOutputRecord output = new EngineOutputRecord((byte) 23, context);
		output.setProtocolVersion(version);
		for (String arg : args)
		{
			ByteBuffer data = ByteBuffer.wrap(arg.getBytes(StandardCharsets.UTF_8));
			// The network buffer gets the text's length plus 256 bytes of room for headers, MACs
			// and padding; for "hi" that is 2 + 256 = 258 bytes.
			FragmentBuffer fragments = new FragmentBuffer(new ByteBuffer[] { data }, ByteBuffer.allocate(data.remaining() + 256));
			output.sendAppData(fragments, writeMac, writeBox);
			// sendAppData writes into fragments.buffer rather than onto the transport, so the
			// buffer is flipped and sent here.
			context.transport.send(fragments.buffer.flip());
			System.out.println("recovered: \"" + readRecords(input, context.transport, readMac, readBox) + "\"");
		}
	}

	// reads every record on the transport and returns the application text they held
	private static String readRecords(Ssl3RecordLayer input, Transport transport, MAC mac, CipherBox box) throws Exception
	{
		// All bytes sent so far are taken and the transport is emptied, so the next call sees only
		// new records.
		ByteBuffer received = ByteBuffer.wrap(transport.toByteArray());
		transport.reset();
		StringBuilder text = new StringBuilder();
		while (received.hasRemaining())
		{
			// The header is peeked with absolute gets before readRecord consumes the record. The
			// length mask keeps it unsigned, so bytes 0x40 0x10 give 16400.
			byte type = received.get(received.position());
			ProtocolVersion version = ProtocolVersion.valueOf(received.get(received.position() + 1), received.get(received.position() + 2));
			int length = received.getShort(received.position() + 3) & 0xffff;
			// readRecord moves received past one record and returns its fragment; decrypt checks
			// it with the read pair and returns the content.
			ByteBuffer content = input.decrypt(mac, box, input.readRecord(received));
			// Decoding starts at arrayOffset plus position, so a buffer that is a view into a
			// larger array still yields the right bytes.
			String recovered = type != 23 ? "" : new String(content.array(), content.arrayOffset() + content.position(), content.remaining(), StandardCharsets.UTF_8);
			// a handshake record's content stays in the reader, for the handshake
			System.out.println(ReadBuffer.contentName(type) + ", " + version + ", length " + length
				+ (type == 23 ? ": \"" + recovered + "\"" : ", " + input.available() + " bytes of handshake data"));
			// Non-application records add an empty string, so the result joins only application
			// text; records "h" and "i" give "hi".
			text.append(recovered);
		}
		return text.toString();
	}
}
