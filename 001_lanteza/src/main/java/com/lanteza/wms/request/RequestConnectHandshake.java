package com.lanteza.wms.request;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

// RTMP handshake blocks (1536 bytes each): the plain echo handshake and the digest handshake
// (HMAC-SHA256 digest at a position that the block's own bytes give), and for RTMPE (handshake type 6)
// the Diffie-Hellman key exchange that keys the RC4 ciphers of the connection.
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	private static final int DIGEST_SIZE = 32;

	private static final byte[] KEY_TAIL = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};
	// client key: 30 byte name + tail; server key: 36 byte name + tail
	private static final byte[] CLIENT_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);
	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	private static final int CLIENT_KEY_NAME_LEN = 30;
	private static final int SERVER_KEY_NAME_LEN = 36;

	// RFC 2409 second Oakley group, the RTMPE Diffie-Hellman group
	private static final BigInteger DH_PRIME = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
		+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
		+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);
	private static final int DH_KEY_SIZE = 128;

	// set by a plug-in that allows encrypted (RTMPE) connections; without one they are refused
	public static Object rtmpTransportSecureHandshakeProvider = null;

	// server's first block (S1): version 3.5.1.1, digest by the server key
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(new byte[] {3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_NAME_LEN, 11);
	// the same for connections that speak the WOWZ protocol (version 1 marker in the version field)
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createHandshake(new byte[] {'W', 'Z', 0, 1}, SERVER_KEY, SERVER_KEY_NAME_LEN, 12);
	// client's first block (C1) when this server connects out: version 10.0.32.18, digest by the client key
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(new byte[] {10, 0, 32, 18}, CLIENT_KEY, CLIENT_KEY_NAME_LEN, 13);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createHandshake(new byte[] {'W', 'Z', 0, 1}, CLIENT_KEY, CLIENT_KEY_NAME_LEN, 14);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static int sum4(byte[] buf, int pos)
	{
		return (buf[pos] & 0xFF) + (buf[pos + 1] & 0xFF) + (buf[pos + 2] & 0xFF) + (buf[pos + 3] & 0xFF);
	}

	// digest position in a block: scheme 0 reads its offset at 8, scheme 1 at 772
	private static int digestOffset(byte[] block, int pos, int scheme)
	{
		if (scheme == 0)
			return (sum4(block, pos + 8) % 728) + 12;
		return (sum4(block, pos + 772) % 728) + 776;
	}

	// Diffie-Hellman public key position in a block, by the digest scheme
	private static int dhOffset(byte[] block, int pos, int scheme)
	{
		if (scheme == 0)
			return (sum4(block, pos + 1532) % 632) + 772;
		return (sum4(block, pos + 768) % 632) + 8;
	}

	// digest over the block without its 32 digest bytes
	private static byte[] blockDigest(byte[] block, int pos, int digestPos, byte[] key, int keyLen)
	{
		byte[] data = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(block, pos, data, 0, digestPos);
		System.arraycopy(block, pos + digestPos + DIGEST_SIZE, data, digestPos, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
		return hmacSHA256(key, keyLen, data, 0, data.length);
	}

	private static void signBlock(byte[] block, int scheme, byte[] key, int keyLen)
	{
		int digestPos = digestOffset(block, 0, scheme);
		byte[] digest = blockDigest(block, 0, digestPos, key, keyLen);
		System.arraycopy(digest, 0, block, digestPos, DIGEST_SIZE);
	}

	private static byte[] createHandshake(byte[] version, byte[] key, int keyLen, long seed)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		new Random(seed).nextBytes(block);
		Arrays.fill(block, 0, 4, (byte) 0);
		System.arraycopy(version, 0, block, 4, 4);
		signBlock(block, 0, key, keyLen);
		return block;
	}

	// the scheme (0 or 1) whose digest validates the block, else -1
	private static int findScheme(byte[] block, int pos, byte[] key, int keyLen)
	{
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int digestPos = digestOffset(block, pos, scheme);
			byte[] digest = blockDigest(block, pos, digestPos, key, keyLen);
			if (Arrays.equals(digest, Arrays.copyOfRange(block, pos + digestPos, pos + digestPos + DIGEST_SIZE)))
				return scheme;
		}
		return -1;
	}

	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		return clientHandshakeType == 6 ? (byte) 6 : (byte) 3;
	}

	// position of the client's digest in the data (the client's block starts at streamOffset), -1 when it has none
	public static int getClientHandshakeLocation(byte[] data, int streamOffset)
	{
		int scheme = findScheme(data, streamOffset, CLIENT_KEY, CLIENT_KEY_NAME_LEN);
		if (scheme < 0)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).debug("client handshake without valid digest");
			return -1;
		}
		return streamOffset + digestOffset(data, streamOffset, scheme);
	}

	// answer to the other side's first block: signed by the digest handshake, else its echo
	private static byte[] answer(byte[] data, int blockOffset, int digestLoc, byte[] key)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		if (digestLoc < 0)
		{
			System.arraycopy(data, blockOffset, ret, 0, HANDSHAKE_SIZE);
			return ret;
		}
		new Random().nextBytes(ret);
		byte[] digestKey = hmacSHA256(key, key.length, data, digestLoc, DIGEST_SIZE);
		byte[] signature = hmacSHA256(digestKey, digestKey.length, ret, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(signature, 0, ret, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return ret;
	}

	// the server's second block (S2)
	public static byte[] generateServerHandshake(byte[] data, int streamOffset, int clientHandshakeLoc, boolean useEncryption)
	{
		return answer(data, streamOffset, clientHandshakeLoc, SERVER_KEY);
	}

	// RTMPE: the server's first block (S1) with its Diffie-Hellman public key; keys the client's RC4 ciphers
	public static byte[] generateServerHandshake(IClient client, byte[] data, int streamOffset, int clientHandshakeLoc, boolean useEncryption)
	{
		byte[] block = clientHandshakeRTMPFMS3.clone();
		if (!useEncryption || clientHandshakeLoc < 0)
			return block;
		try
		{
			int scheme = findScheme(data, streamOffset, CLIENT_KEY, CLIENT_KEY_NAME_LEN);
			if (scheme < 0)
				return block;
			byte[] clientPublic = Arrays.copyOfRange(data, streamOffset + dhOffset(data, streamOffset, scheme), streamOffset + dhOffset(data, streamOffset, scheme) + DH_KEY_SIZE);

			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(new DHParameterSpec(DH_PRIME, DH_GENERATOR));
			KeyPair keyPair = generator.generateKeyPair();
			byte[] serverPublic = toKeyBytes(((DHPublicKey) keyPair.getPublic()).getY());

			new Random().nextBytes(block);
			Arrays.fill(block, 0, 4, (byte) 0);
			System.arraycopy(clientHandshakeRTMPFMS3, 4, block, 4, 4);
			System.arraycopy(serverPublic, 0, block, dhOffset(block, 0, scheme), DH_KEY_SIZE);
			signBlock(block, scheme, SERVER_KEY, SERVER_KEY_NAME_LEN);

			PublicKey peerKey = KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(1, clientPublic), DH_PRIME, DH_GENERATOR));
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(peerKey, true);
			byte[] secret = toKeyBytes(new BigInteger(1, agreement.generateSecret()));

			// bytes from the client are decrypted with the key of the server's public key, and the other way round
			RC4 rc4In = new RC4();
			rc4In.setKey(hmacSHA256(secret, secret.length, serverPublic, 0, DH_KEY_SIZE), 0, 16);
			RC4 rc4Out = new RC4();
			rc4Out.setKey(hmacSHA256(secret, secret.length, clientPublic, 0, DH_KEY_SIZE), 0, 16);
			// both sides skip the key stream of one handshake block
			byte[] skip = new byte[HANDSHAKE_SIZE];
			rc4In.encrypt(skip, 0, skip.length);
			rc4Out.encrypt(skip, 0, skip.length);
			client.setRTMPEncryptHandlerIn(rc4In);
			client.setRTMPEncryptHandlerOut(rc4Out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("generateServerHandshake", e);
		}
		return block;
	}

	private static byte[] toKeyBytes(BigInteger value)
	{
		byte[] bytes = value.toByteArray();
		byte[] ret = new byte[DH_KEY_SIZE];
		int len = Math.min(bytes.length, DH_KEY_SIZE);
		System.arraycopy(bytes, bytes.length - len, ret, DH_KEY_SIZE - len, len);
		return ret;
	}

	// this server as client: the second block (C2) answering the server's first block, which starts at offset
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		int scheme = findScheme(data, offset, SERVER_KEY, SERVER_KEY_NAME_LEN);
		int digestLoc = scheme < 0 ? -1 : offset + digestOffset(data, offset, scheme);
		return answer(data, offset, digestLoc, CLIENT_KEY);
	}

	// with a server that speaks the WOWZ protocol: the echo of its first block
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return answer(data, offset, -1, CLIENT_KEY);
	}
}
