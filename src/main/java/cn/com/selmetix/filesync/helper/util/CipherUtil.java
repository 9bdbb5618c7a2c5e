/*
 * Encrypts and decrypts with AES and reports failures through setErrorInfo on an OpTResult rather
 * than by throwing, so callers check IsSuccess before getResult. encrypt and decrypt work on raw
 * bytes with a key generated from a SHA1PRNG seeded with the password. encriptStr and descriptStr
 * work on Base64 text. They turn the client key into a 32-character AES key by encrypting it with
 * a padded form of itself, then mark the ciphertext with the first 10 characters of that key.
 */
package cn.com.selmetix.filesync.helper.util;

import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * 进行加解密的算法逻辑
 */
public class CipherUtil {
	
	private static Logger logger = Logger.getLogger(CipherUtil.class);

	public static OpTResult<byte[]> encrypt(String content, String password) {
		OpTResult<byte[]> result = new OpTResult<>();
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			
			// The generator is seeded before its first use so that the key follows from the
			// password; decrypt repeats these exact steps to get the same key.
			SecureRandom sr =  SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(password.getBytes("utf-8"));
			kgen.init(128, sr);

			SecretKey secretKey = kgen.generateKey();

			byte[] enCodeFormat = secretKey.getEncoded();
			SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");

			// Plain AES takes the provider's default mode and padding, so decrypt must ask for the
			// same transformation.
			Cipher cipher = Cipher.getInstance("AES");// 创建密码器
			byte[] byteContent = content.getBytes("utf-8");
			cipher.init(Cipher.ENCRYPT_MODE, key);// 初始化
			result.setResult(cipher.doFinal(byteContent));
			return result;
		} catch (Exception ec) {
			logger.error(ec);
			result.setErrorInfo(Common.getExceptionMsg(ec));
			return result;
		}
	}

	public static OpTResult<byte[]> decrypt(byte[] content, String password) {
		OpTResult<byte[]> result = new OpTResult<>();
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			
			SecureRandom sr =  SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(password.getBytes("utf-8"));
			kgen.init(128, sr);
			
			SecretKey secretKey = kgen.generateKey();

			byte[] enCodeFormat = secretKey.getEncoded();
			SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");

			Cipher cipher = Cipher.getInstance("AES");// 创建密码器
			cipher.init(Cipher.DECRYPT_MODE, key);// 初始化
			result.setResult(cipher.doFinal(content));
			return result;
		} catch (Exception ec) {
			logger.error(ec);
			result.setErrorInfo(Common.getExceptionMsg(ec));
			return result;
		}
	}
	
	private static OpTResult<String> encryptStr(String sSrc, String sKey) {
		OpTResult<String> result = new OpTResult<>();
		if (sKey == null) {
			result.setErrorInfo("the key is null");
			return result;
		}
		// 判断Key是否为32位
		if (sKey.length() != 32) {
			result.setErrorInfo("the length of key is not 32");
			return result;
		}
		try {
			// A 32-character ASCII key gives 32 UTF-8 bytes, which is a 256-bit AES key.
			byte[] raw = sKey.getBytes("utf-8");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));
			result.setResult(new Base64().encodeToString(encrypted));// 此处使用BASE64做转码。
			return result;
		} catch (Exception e) {
			result.setErrorInfo("encrypt error:" + Common.getExceptionMsg(e));
			return result;
		}
	}

	private static OpTResult<String> decryptStr(String sSrc, String sKey) {
		OpTResult<String> result = new OpTResult<>();
		if (sKey == null) {
			result.setErrorInfo("the key is null");
			return result;
		}
		// 判断Key是否为32位
		if (sKey.length() != 32) {
			result.setErrorInfo("the length of key is not 32");
			return result;
		}
		try {
			byte[] raw = sKey.getBytes("utf-8");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decoded = new Base64().decode(sSrc);// 先用base64解码
			byte[] original = cipher.doFinal(decoded);
			result.setResult(new String(original, "utf-8"));
			return result;
		} catch (Exception e) {
			result.setErrorInfo("decrypt error:" + Common.getExceptionMsg(e));
			return result;
		}
	}
	
	public static OpTResult<String> encriptStr(String s, String key) {
		OpTResult<String> result = new OpTResult<>();
		//先将client的key做个转换，然后返回相应的错误信息
		String keykey = key+"CHANGE_ME_CIPHER_SALT_PLACEHOLDER";
		keykey = keykey.substring(0,32).toUpperCase();
		
		// Here key, not s, is encrypted: its Base64 output becomes the material for the real key,
		// so the same client key gives the same real key each time.
		result = encryptStr(key, keykey);
		if (!result.IsSuccess()) {
			return result;
		}
		String sKey = result.getResult();
		
		sKey = sKey+"CHANGE_ME_CIPHER_SALT_PLACEHOLDER";
		
		// The first 10 characters are the same before and after the 32-character cut, so
		// descriptStr can rebuild this prefix from the key alone.
		String prefix = sKey.substring(0, 10);
		sKey = sKey.substring(0, 32);
		result = encryptStr(s, sKey);
		if (!result.IsSuccess()) {
			return result;
		}
		// The output is the 10-character prefix followed by the Base64 ciphertext of s.
		result.setResult(prefix+result.getResult());
		return result;
	}
	
	public static OpTResult<String> descriptStr(String s, String key){
		OpTResult<String> result = new OpTResult<>();
		//先将client的key做个转换，然后返回相应的错误信息
		String keykey = key+"CHANGE_ME_CIPHER_SALT_PLACEHOLDER";
		keykey = keykey.substring(0,32).toUpperCase();
		
		result = encryptStr(key, keykey);
		if (!result.IsSuccess()) {
			return result;
		}
		String sKey = result.getResult();
		
		sKey = sKey+"CHANGE_ME_CIPHER_SALT_PLACEHOLDER";
		sKey = sKey.substring(0, 32);
		String prefix = sKey.substring(0, 10);
		
		// Text without this key's prefix comes back unchanged as a success, in the successful
		// result left by the key step.
		if(s.startsWith(prefix)){
			s = s.substring(10, s.length());
		}else{
			result.setResult(s);
			return result;
		}
		
		return decryptStr(s, sKey);
	}
}
