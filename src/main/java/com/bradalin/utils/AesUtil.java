package com.bradalin.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    public static byte[] encrypt(byte[] content, byte[] key) throws Exception{
        byte[] temKey = key;
        SecretKeySpec skeySpec = new SecretKeySpec(temKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(temKey);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(content);
        return encrypted;
    }

    public static byte[] decrypt(byte[] content, byte[] key) throws Exception {
        byte[] temKey = key;
        SecretKeySpec skeySpec = new SecretKeySpec(temKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(temKey);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] original = cipher.doFinal(content);
        return original;
    }
}
