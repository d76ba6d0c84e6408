package com.welrerel.libvncserver.samsung.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES as VNC authentication uses it: the challenge is encrypted (DES-ECB) with a key made of the
 * first 8 bytes of the password, zero-padded, each byte with its bits in reverse order.
 */
public class D3DES {

	public static byte[] des(String challenge, String password) {
		byte[] key = new byte[8];
		byte[] pwd = password.getBytes();
		for (int i = 0; i < 8 && i < pwd.length; i++) {
			key[i] = (byte) (Integer.reverse(pwd[i] & 0xff) >>> 24);
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(challenge.getBytes());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
