/*
 * RSA helpers whose key is loaded on every call: cipher reads a serialized Key from a raw
 * resource, decrypts it with DES under the DES constant, and initialises an RSA Cipher with it.
 * encrypt splits UTF-8 text into blocks of at most PLAINTEXT bytes and joins the encrypted blocks.
 * decrypt splits ciphertext into CIPHERTEXT-byte blocks and joins the results, and hex and String
 * wrappers sit on both sides.
 */
package com.qt.qtmc.common.encryp;

import android.content.Context;

import com.qt.qtmc.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA安全算法非对称加密，解密类
 * 
 */
public class RSA {

	/**
	 * CIPHERTEXT is the KEY size in bytes (512 / 8 = 64). Each encrypted block is expected to be
	 * that long, and plaintext blocks are kept to PLAINTEXT bytes.
	 */
	public static final int PLAINTEXT = 53;
	public static final int CIPHERTEXT = 64;
	public static final int KEY = 512;
	public static final String DES = "CHANGEME";

	/**
	 * @param ctx 上下文
	 * @param opmode 加密或解密模式
	 * @return
	 * @throws Exception
	 */
	protected static Cipher cipher(Context ctx, int opmode) throws Exception {
		// 返回实现指定转换的 Cipher 对象。
		final Cipher cipher = Cipher.getInstance("RSA");
		final Key key = readAndroidKey(ctx);
		cipher.init(opmode, key);
		return cipher;
	}

	/**
	 * 加密
	 * @param ctx　上下文
	 * @param plain　需加密的字符串
	 * @return 密文
	 * @throws Exception
	 */
	public static byte[] encrypt(Context ctx, String plain) throws Exception {
		final Cipher cipher = cipher(ctx, Cipher.ENCRYPT_MODE);
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		byte[] src = plain.getBytes("UTF-8");
		if (src.length > PLAINTEXT) {
			int start = 0, length = 0;
			do {
				start += length;
				// Example with 120 bytes: the blocks 0-52 and 53-105 are full length. Then at
				// start 106 the remaining 14 bytes form a short final block, which ends the loop.
				if (start + PLAINTEXT < src.length) {
					length = PLAINTEXT;
				} else {
					length = src.length - start;
				}
				byte[] zu = cipher.doFinal(src, start, length);//按块加密
				byteOut.write(zu, 0, zu.length);
			} while (length == PLAINTEXT && start < src.length);
			return byteOut.toByteArray();
		}
		return cipher.doFinal(src);		
	}
	
	public static String encrypt2Hex(Context ctx, String plain) throws Exception {
		byte[] out = encrypt(ctx,plain);
		return Byte22Hex.byte2hex(out);
	}

	/**
	 * 解密
	 * @param ctx 上下文
	 * @param  src 密文
	 * @return 明文
	 * @throws Exception
	 */
	public static byte[] decrypt(Context ctx, byte[] src) throws Exception {
		final Cipher cipher = cipher(ctx, Cipher.DECRYPT_MODE);
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		if (src.length > CIPHERTEXT) {
			// Steps by whole CIPHERTEXT blocks, so input longer than one block must be a multiple
			// of 64 bytes; 192 bytes decrypt as three blocks.
			for (int i = 0; i < src.length; i += CIPHERTEXT) {
				byte[] zu = cipher.doFinal(src, i, CIPHERTEXT);// 使用提供的密钥解密
				byteOut.write(zu, 0, zu.length);
			}
			return byteOut.toByteArray();
		}
		return cipher.doFinal(src);
	}
	
	public static byte[] decrypt(Context ctx,String hexCiphertext) throws Exception {
		byte[] src = Byte22Hex.hex2byte(hexCiphertext);
		final Cipher cipher = cipher(ctx, Cipher.DECRYPT_MODE);
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		if (src.length > CIPHERTEXT) {
			for (int i = 0; i < src.length; i += CIPHERTEXT) {
				byte[] zu = cipher.doFinal(src, i, CIPHERTEXT);// 使用提供的密钥解密
				byteOut.write(zu, 0, zu.length);
			}
			return byteOut.toByteArray();
		}
		return cipher.doFinal(src);
		
	}
	
	public static String decrypt2s(Context ctx,String hexCiphertext) throws Exception {
		return new String(decrypt(ctx, hexCiphertext), "UTF-8");
	}

	public static String decrypt2s(Context ctx,byte[] ciphertext) throws Exception {
		return new String(decrypt(ctx,ciphertext),"UTF-8");
	}

	/**
	 * 读取key文件
	 * @param ctx 上下文
	 * @return Key 
	 * @throws Exception
	 */
	private static Key readAndroidKey(Context ctx) throws Exception{
		Cipher dencrypt = Cipher.getInstance("DES");
		Key key = new SecretKeySpec(DES.getBytes(), "DES");
		dencrypt.init(Cipher.DECRYPT_MODE, key);
		// The raw resource is read and decrypted again on each cipher call. Its contents must be a
		// DES-encrypted, Java-serialized Key object.
		InputStream fisKey = ctx.getResources().openRawResource(R.raw.encrypt);
		CipherInputStream cipherInputStream = new CipherInputStream(fisKey, dencrypt);
		ObjectInputStream oisKey = new ObjectInputStream(cipherInputStream);
		key = (Key) oisKey.readObject();
		oisKey.close();
		fisKey.close();
		return key;
	
	}

}
