/*
 * Encrypts and decrypts strings with password-based keys from PBEWITHSHA256AND128BITAES-CBC-BC,
 * using a fresh random 8-byte salt for each encryption, 1000 iterations and a requested key length
 * of 256. The stored form is the Base64 salt, then the separator #####, then the Base64
 * ciphertext; the decrypt methods split on the separator and derive the key again from the stored
 * salt. The key variant builds its password from the decimal PIN followed by the tag id bytes. The
 * password variant uses the given password, appends a fixed suffix before encrypting and removes
 * it after decrypting.
 */
package at.drasaro.pwsafe.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordCrypto {

    public static String encryptWithKey(int pin, String value, byte[] tagId) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        String base64Salt = new String(Base64.encode(salt, Base64.DEFAULT));
        SecretKey key = deriveKey(pin, tagId, salt);
        // The cipher is looked up by the key's algorithm name, so it always matches the factory
        // used in deriveKey.
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // getBytes here and new String on decryption both use the platform default charset, so
        // encryption and decryption must use the same one.
        byte[] encrypted = cipher.doFinal(value.getBytes());
        String base64Encrypted = Base64.encodeToString(encrypted, Base64.DEFAULT);
        return base64Salt + "#####" + base64Encrypted;
    }

    public static String encryptWithPassword(String value, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The same suffix string is removed in decryptWithPassword, so the two must be changed
        // together.
        value += "rLv66ksRhbw93XrwKnQ2hAJLLl8tVHU4nkWqeZBEBC2axfzNcjJn2ygfTRhjE9pmfPF2Qk";
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHA256AND128BITAES-CBC-BC");
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        String base64Salt = new String(Base64.encode(salt, Base64.DEFAULT));
        SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256));
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(value.getBytes());
        String base64Encrypted = Base64.encodeToString(encrypted, Base64.DEFAULT);
        return base64Salt + "#####" + base64Encrypted;
    }

    /**
     * The same inputs always give the same key: for example, pin 1234 contributes the bytes of
     * "1234", the tag id bytes follow, and the combined bytes are read as chars in the default
     * charset.
     */
    private static SecretKey deriveKey(int pin, byte[] tagId, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHA256AND128BITAES-CBC-BC");
        char[] password = new String(concat(String.valueOf(pin).getBytes(), tagId)).toCharArray();
        return factory.generateSecret(new PBEKeySpec(password, salt, 1000, 256));
    }

    /**
     * Returns data1 followed by data2; lengths 4 and 7 give an 11-byte array.
     */
    private static byte[] concat(byte[] data1, byte[] data2) {
        int l1 = data1.length;
        int l2 = data2.length;
        byte[] res = new byte[l1 + l2];
        System.arraycopy(data1, 0, res, 0, l1);
        System.arraycopy(data2, 0, res, l1, l2);
        return res;
    }

    public static String decryptWithKey(int pin, String passwordStored, byte[] tagId) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The input must contain the separator, or index 1 throws ArrayIndexOutOfBoundsException.
        String saltBase64Stored = passwordStored.split("#####")[0];
        String encryptedBase64Stored = passwordStored.split("#####")[1];
        SecretKey key = deriveKey(pin, tagId, Base64.decode(saltBase64Stored, Base64.DEFAULT));
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A wrong PIN or tag id can surface here as a BadPaddingException thrown by doFinal.
        return new String(cipher.doFinal(Base64.decode(encryptedBase64Stored, Base64.DEFAULT)));
    }

    public static String decryptWithPassword(String passwordStored, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHA256AND128BITAES-CBC-BC");
        String saltBase64Stored = passwordStored.split("#####")[0];
        String encryptedBase64Stored = passwordStored.split("#####")[1];
        SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), Base64.decode(saltBase64Stored, Base64.DEFAULT), 1000, 256));
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(encryptedBase64Stored, Base64.DEFAULT))).replace("rLv66ksRhbw93XrwKnQ2hAJLLl8tVHU4nkWqeZBEBC2axfzNcjJn2ygfTRhjE9pmfPF2Qk", "");
    }
}
