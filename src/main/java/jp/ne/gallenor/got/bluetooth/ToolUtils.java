/*
 * Static helpers for byte handling. They format ints as hex, join and slice byte arrays, and
 * convert between ints, byte arrays and hex strings. AES256 uses byteMerger and subBytes to join
 * and split its IV and ciphertext.
 */
package jp.ne.gallenor.got.bluetooth;

public class ToolUtils {
    /**
     * int->hex
     */
    public static String numToHex8(int b) {
        // Pads to at least two lowercase hex digits. A value above 0xFF prints more digits, and a
        // negative value prints eight; for example, -1 gives ffffffff.
        return String.format("%02x", b);//2表示需要两个16进行数
    }

    public static String numToHex16(int b) {
        return String.format("%04x", b);
    }

    public static String numToHex32(int b) {
        return String.format("%08x", b);
    }

    /**
     * 字节拼接
     */
    public static byte[] byteMerger(byte[] first, byte[] second) {

        // Neither input may be null. The result is a new array, and both inputs are left
        // unchanged.
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
    public static byte[] byteMerger(byte[] first, byte[] second, byte[] third) {
        // Joins the first two arrays, then appends third, so first and second are copied twice.
        byte[] firstTwo = byteMerger(first,second);

        byte[] merged = new byte[firstTwo.length + third.length];
        System.arraycopy(firstTwo, 0, merged, 0, firstTwo.length);
        System.arraycopy(third, 0, merged, firstTwo.length, third.length);
        return merged;
    }

    /**
     * 将byte数组转成Integer
     */
    public static int bytes2int(byte[] bt) {
        int n = 0;
        // Reads exactly four bytes as a big-endian int, masking each byte to stop sign extension.
        // Any other length returns 0. For example, {0x00,0x00,0x01,0x02} gives 258.
        if (bt.length == 4) {
            n = ((bt[0] & 0xff) << 24) |
                    ((bt[1] & 0xff) << 16) |
                    ((bt[2] & 0xff) << 8) |
                    ((bt[3] & 0xff));
        }
        return n;
    }

    /**
     * 截取byte数组   不改变原数组
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {

        // Throws if count is negative or if begin+count runs past the end of src.
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /************************byte与16进制****************************/

    /**
     * Convert byte[] to hex
     *
     * @param bytes byte[]
     * @return the hex String of byte[]
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            String hex;
            for (int i = 0; i < bytes.length; i++) {
                // Bitwise AND，亦即若对应的二进位都为1，则该位的运算结果为1；否则为0
                hex = Integer.toHexString(0xFF & bytes[i]);
                // Pads values below 0x10, so byte 0x0A becomes "0a" and every byte gives exactly
                // two lowercase characters.
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            return builder.toString();
        } else {
            // Null or empty input gives null, not an empty string.
            return null;
        }
    }

    /**
     * Convert hex string to byte[]
     *
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Integer division drops an odd trailing character; for example, "ABC" converts only "AB".
        int length = hexString.length() / 2;
        // 分割
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The first character gives the high nibble, shifted left 4 bits, and is OR'd with the
            // second character's low nibble; "1F" gives 0x1F.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }
    public static byte charToByte(char c) {
        // Returns the digit's value, 0 to 15, from its position in an uppercase alphabet. This is
        // why hexStringToBytes uppercases its input first.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 从int到byte[]
     */
    public static byte[] int2bytes(int n) {
        byte[] b = new byte[4];
        // Big-endian, with the most significant byte first. It is the inverse of bytes2int; 258
        // gives {0,0,1,2}.
        b[0] = (byte) (n >>> 24 & 0xFF);
        b[1] = (byte) (n >>> 16 & 0xFF);
        b[2] = (byte) (n >>> 8 & 0xFF);
        b[3] = (byte) (n >>> 0 & 0xFF);
        return b;
    }
    /**
     * 从int到byte[]
     */
    public static byte[] int2bytes1(int n) {
        byte[] b = new byte[1];
        // Keeps only the low byte, so 300 (0x12C) gives 44 (0x2C).
        b[0] = (byte) (n >>> 0 & 0xFF);
        return b;
    }

}
