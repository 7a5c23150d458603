/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: deciphers the stored connection settings, AES-128/ECB/PKCS5 over Base64
 * (what MariaDB's TO_BASE64(AES_ENCRYPT(json, key)) gives). Key: perseus.decrypt.key / PERSEUS_DECRYPT_KEY.
 */
package com.edm.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Decrypt {

	public static String getDeciphered(String cipherText) {
		String key = DbUtil.setting("perseus.decrypt.key", "PERSEUS_DECRYPT_KEY", "perseus5100-key!");
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not decipher the connection settings: " + e.getMessage(), e);
		}
	}
}
