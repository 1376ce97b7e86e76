/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding. The result packs a
 * 16-byte IV in front of the ciphertext and Base64-encodes the whole. encrypt builds a random
 * 16-character alphanumeric IV through getRandomString. decrypt reads the first 16 decoded bytes
 * back as the IV, so both methods must keep that layout. Both methods return null when any step
 * throws.
 */
package jp.ne.gallenor.got.bluetooth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {

    public static final String TAG = "MainViewModel";

    //加密
    public static String encrypt(String content) {

        byte[] sec;
        try {
            // Each of the 16 characters comes from a 62-symbol ASCII alphabet and takes one byte
            // in UTF-8, so this gives the 16-byte IV that AES/CBC requires.
            String iv = getRandomString(16);
            LogUtil.d(TAG, "iv=" + iv);
            byte[] ivByte = iv.getBytes(StandardCharsets.UTF_8);
            for (byte b : ivByte) {
                LogUtil.w(TAG, "iv=|" + String.format("%02X ", b));
            }
            //创建key
            String security = "AES256_KEY_PLACEHOLDER_32_BYTES!";
            SecretKeySpec key = new SecretKeySpec(security.getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");//创建密码器
            //构建密钥规范
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));//向量
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);// 初始化

            byte[] result = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));

            // iv+相关
            LogUtil.d(TAG, "iv1=" + iv);
            // The message is the IV followed by the ciphertext. For example, a 5-byte plaintext
            // pads to one 16-byte block, so the total is 32 bytes before Base64.
            sec = ToolUtils.byteMerger(iv.getBytes(StandardCharsets.UTF_8), result);
            // 转为base64
            return new String(Base64.encode(sec, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as a bad padding or key error, ends in null rather than a thrown
            // exception, so callers must check for null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AES运算方式：CBC/PKCS7Padding
     */
    public static String decrypt(String content) {
        try {
            byte[] sec;
            // base64解码
            byte[] base64Decode = Base64.decode(content.getBytes(), Base64.DEFAULT);

            // 前16个字节为有效向量
            byte[] iv = ToolUtils.subBytes(base64Decode, 0, 16);

            String security = "AES256_KEY_PLACEHOLDER_32_BYTES!";

            //创建key
            SecretKeySpec key = new SecretKeySpec(security.getBytes(), "AES");
            //创建密码器
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            //构建密钥规范
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            //初始化
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            //解密
            sec = cipher.doFinal(ToolUtils.subBytes(base64Decode, 16, base64Decode.length - 16));

            return new String(sec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the 32-byte SHA-256 digest of msg's bytes. If no SHA-256 provider exists, the error
     * is rethrown unchecked with only its message.
     */
    private static byte[] tohash256Deal(String msg) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(msg.getBytes());
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Draws each of length characters uniformly from the 62 ASCII letters and digits. A length of
     * zero or less gives an empty string because the loop never runs.
     */
    public static String getRandomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < length; i++) {
            int number = random.nextInt(62);   //生成范围为0到61之间的随机数
            sb.append(str.charAt(number));     //新的随机字符追加到字符串的末尾
        }
        return sb.toString();
    }

}
