/*
 * Symmetric DES helpers: the byte methods build a key from the password and run one Cipher over
 * the whole input. The String overloads wrap them, treating text as UTF-8 and moving ciphertext to
 * and from hex through Byte22Hex.
 */
package com.qt.qtmc.common.encryp;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Des对称加密，解密类
 */
public class Des {
	
	
	public static byte[] encrypt(String password, byte[] val) throws Exception {
		//返回实现指定转换的 Cipher 对象。转换说明的格式应为：算法/模型/填充 或者 算法
		final Cipher encrypt = Cipher.getInstance("DES");
		//根据给定的字节数组构造一个密钥
		final Key key = getKey(password.getBytes());
		encrypt.init(Cipher.ENCRYPT_MODE, key);
		return encrypt.doFinal(val);
	}

	public static String encrypt(String password, String strIn) throws Exception {
		return Byte22Hex.byte2hex(encrypt(password, strIn.getBytes("UTF-8")));
	}
	
	public static byte[] decrypt(String password,byte[] val) throws Exception{
		final Cipher encrypt = Cipher.getInstance("DES");
		//根据给定的字节数组构造一个密钥
		final Key key = getKey(password.getBytes());
		encrypt.init(Cipher.DECRYPT_MODE, key);
		return encrypt.doFinal(val);
	}
	
	public static String decrypt(String password,String strIn) throws Exception{
		return new String(decrypt(password,Byte22Hex.hex2byte(strIn)),"UTF-8");
	}
	
	
	/**
	 * 构造一个密钥
	 * @param arrBTmp
	 * @return
	 */
	public static Key getKey(byte[] arrBTmp) {
		// DES takes an 8-byte key. A shorter password leaves the trailing bytes zero, and a longer
		// one is cut, so a 10-byte password uses only bytes 0 to 7.
		byte[] arrB = new byte[8];	// 创建一个空的八位字节数组（默认值为0）
		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {	//将原始字节数组转换为八位
			arrB[i] = arrBTmp[i];
		}
		final Key key = new SecretKeySpec(arrB, "DES");	// 生成密钥
		return key;
	}

	

}
