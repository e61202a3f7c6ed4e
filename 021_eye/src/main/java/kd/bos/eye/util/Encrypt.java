/*
 * Decodes and encrypts OS passwords. decryptAscii rebuilds text from groups of hex byte values.
 * The AES methods use CBC with PKCS5 padding and Base64 for the ciphertext, and derive the key
 * from the key string's UTF-8 bytes.
 */
package kd.bos.eye.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

public class Encrypt {

    private static final String ALGORITHMSTR = "AES/CBC/PKCS5Padding";

    /**
     * 解密encode os pwd
     */
    public static String decryptAscii(String password) {
        StringBuilder pwd = new StringBuilder();

        String[] split = password.split("=");

        for (String pwdString : split) {
            String[] pwdArr = pwdString.split(",");
            byte[] bytes = new byte[pwdArr.length];

            for (int j = 0; j < pwdArr.length; j++) {
                // Each '='-separated group is a comma list of hex bytes, e.g. "41,42" gives the
                // bytes 0x41 and 0x42. Each group is decoded as UTF-8 and appended; a non-hex
                // entry throws NumberFormatException, which is not caught.
                bytes[j] = (byte) Integer.parseInt(pwdArr[j], 16);
            }
            try {
                pwd.append(new String(bytes, "utf-8"));
            } catch (Exception e) {
                break;
            }
        }

        return pwd.toString();
    }

    /**
     * 解密encode os pwd
     */
    public static String decryptAes(String password, String key) throws Exception {
        byte[] bytes = StringUtils.isEmpty(password) ? null : Base64.decodeBase64(password.getBytes());
        Cipher cipher = Cipher.getInstance(ALGORITHMSTR);
        byte[] temp = key.getBytes("UTF-8");
        // The same key bytes serve as both the AES key and the IV, so the IV length rule makes a
        // 16-byte key the only length that works.
        IvParameterSpec iv = new IvParameterSpec(temp);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(temp, "AES"), iv);
        byte[] decryptBytes = cipher.doFinal(bytes);
        // The plaintext is built with the platform default charset, whereas the key is read as
        // UTF-8.
        return new String(decryptBytes);
    }

    /**
     * 加密os pwd
     */
    public static String encryptAes(String password, String key) throws Exception {
        byte[] bytes = StringUtils.isEmpty(password) ? null : password.getBytes();
        Cipher cipher = Cipher.getInstance(ALGORITHMSTR);
        byte[] temp = key.getBytes("UTF-8");
        IvParameterSpec iv = new IvParameterSpec(temp);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(temp, "AES"), iv);
        byte[] encryptBytes = cipher.doFinal(bytes);
        return new String(Base64.encodeBase64(encryptBytes));
    }

}
