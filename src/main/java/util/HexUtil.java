/*
 * Each byte becomes two lowercase digits, with negatives shown as unsigned, so {0x0a, -1} gives
 * "0aff".
 */
package util;

/** Hex text of bytes, as the device's bind key signatures are sent. */
public final class HexUtil {
    private HexUtil() {
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
