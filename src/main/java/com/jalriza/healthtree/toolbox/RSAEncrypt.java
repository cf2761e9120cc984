/*
 * RSA encryption with a public key and decryption with a private key, where keys and ciphertext
 * travel as Base64 text. Encryption decodes the key text, builds an X.509 key through KeyFactory,
 * runs one "RSA/ECB/PKCS1Padding" doFinal and Base64-encodes the output. Decryption follows the
 * same steps with a PKCS#8 private key. The String wrappers catch every exception and return null,
 * while the byte-level methods throw.
 */
package com.jalriza.healthtree.toolbox;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加解密：公钥加密，私钥解密
 */
public class RSAEncrypt {

	private static final String RSA = "RSA";
	private static final String CIPHER_INSTANCE_PARAMS = "RSA/ECB/PKCS1Padding";

	public static String encryptByPublicKeyToString(String publicKey, String cleartext) {
		String encryptStr = null;
		try {
			// The cleartext is encoded as UTF-8 bytes. A null cleartext throws inside the try, so
			// the method returns null.
			encryptStr = Base64Encode(encryptByPublicKeyToBytes(publicKey, cleartext.getBytes("utf-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptStr;
	}
	
	public static String decryptByPrivateKeyToString(String privateKey, String encryptStr) {
		String cleartext = null;
		try {
			// The decrypted bytes become text using the platform default charset.
			cleartext = new String(decryptByPrivateKeyToBytes(privateKey,Base64Decode(encryptStr)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cleartext;
	}

	/**
	 * 公钥加密
	 * 
	 * @param publicKeyText
	 * @param cleartext
	 * @return
	 */
	public static byte[] encryptByPublicKeyToBytes(String publicKeyText, byte[] cleartext) throws Exception {
		byte[] publicKeyBytes = Base64Decode(publicKeyText);
		PublicKey publicKey = getPublicKey(publicKeyBytes);
		byte[] encryptedBytes = encrypt(publicKey, cleartext);
		return encryptedBytes;
	}

	/**
	 * 私钥解密
	 * 
	 * @param privateKeyText
	 * @param encryptStr
	 * @return
	 */
	public static byte[] decryptByPrivateKeyToBytes(String privateKeyText, byte[] encryptStr) throws Exception {
		byte[] privateKeyBytes = Base64Decode(privateKeyText);
		PrivateKey privateKey = getPrivateKey(privateKeyBytes);
		byte[] decryptedBytes = decrypt(privateKey, encryptStr);
		return decryptedBytes;
	}

	/**
	 * 公钥
	 * 
	 * @param publicKeyText
	 * @return
	 */
	public static PublicKey getPublicKey(byte[] publicKeyText) throws Exception {
		if (publicKeyText == null)
			throw new NullPointerException("publicKeyText == null");
		// Expects DER-encoded X.509 SubjectPublicKeyInfo bytes. Other encodings fail in
		// generatePublic.
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyText);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA);
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
		return publicKey;
	}

	/**
	 * 通过原始字节数组 私钥
	 * 
	 * @param privateKeyText
	 * @return
	 */
	public static PrivateKey getPrivateKey(byte[] privateKeyText) throws Exception {
		if (privateKeyText == null)
			throw new NullPointerException("privateKeyText == null");
		// Expects DER-encoded PKCS#8 bytes. A bare PKCS#1 RSA private key is rejected with
		// InvalidKeySpecException.
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKeyText);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA);
		PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
		return privateKey;
	}

	public static byte[] encrypt(Key publicKey, byte[] cleartext) throws Exception {
		if (publicKey == null)
			throw new NullPointerException("publicKey == null");
		// A Cipher is created per call because Cipher objects are not thread-safe and these
		// methods are static.
		Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE_PARAMS);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		int blockSize = cipher.getBlockSize();
		// A single doFinal means the input must fit in one block. With PKCS#1 v1.5 padding the
		// limit is the modulus length minus 11, for example 256 − 11 = 245 bytes for a 2048-bit
		// key. Longer input throws IllegalBlockSizeException.
		return cipher.doFinal(cleartext);
	}

	protected static byte[] decrypt(Key key, byte[] ciphertext) throws Exception {
		if (key == null)
			throw new NullPointerException("key == null");
		if (ciphertext == null)
			throw new NullPointerException("ciphertext == null");
		Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE_PARAMS);
		cipher.init(Cipher.DECRYPT_MODE, key);
		int blocksSize = cipher.getBlockSize();
		// The ciphertext must be exactly one modulus length, for example 256 bytes for a 2048-bit
		// key.
		return cipher.doFinal(ciphertext);
	}

	/**
	 * BASE64解码
	 * 
	 * @param input
	 * @return
	 */
	public static byte[] Base64Decode(String input) throws Exception {
		return Base64.decode(input.getBytes("UTF-8"), Base64.DEFAULT);
	}

	/**
	 * BASE64编码
	 * 
	 * @param input
	 * @return
	 */
	public static String Base64Encode(byte[] input) throws Exception {
		// Base64.DEFAULT wraps lines. A 256-byte ciphertext gives 344 characters, split into 5
		// lines of at most 76 characters, each ending in a newline.
		return new String(Base64.encode(input, Base64.DEFAULT), "UTF-8");
	}

}
