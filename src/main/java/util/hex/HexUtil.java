package util.hex;

import java.util.Locale;

public class HexUtil {


  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Formats the first {@code len} bytes as upper-case hex pairs separated by spaces.
   *
   * @param bytes the bytes to format
   * @param len   the number of leading bytes to format
   * @return the space-separated hex string
   */
  public static String toHexString(byte[] bytes, int len) {
    StringBuilder output = new StringBuilder("");
    for (int i = 0; i < len; i++) {
      // Masking with 0xFF first stops sign extension, so (byte) 0xAB shifts to index 10, 'A', not
      // a negative index.
      output.append(HEX_DIGITS[(bytes[i] & 0xFF) >> 4]);
      output.append(HEX_DIGITS[bytes[i] & 0xf]);
      output.append(' ');
    }
    // trim drops the trailing space; len of zero or less returns "".
    return output.toString().trim().toUpperCase(Locale.US);
  }

}
