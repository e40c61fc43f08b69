/*
 * Reads and writes fixed-width primitives in byte arrays and streams. Most methods use big-endian
 * order, with the most significant byte at off. Two int helpers use little-endian order. Each
 * array reader is paired with a writer that produces the exact inverse layout. Callers must supply
 * an offset with enough room after it, or the array access throws ArrayIndexOutOfBoundsException.
 */
package quararix.ipad.packager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitsUtil {

  // readers
  public static boolean getBoolean(byte[] b, int off) {
    return b[off] != 0;
  }

  public static char getChar(byte[] b, int off) {
    // The high byte is not masked, but the cast to char keeps only the low 16 bits, so {0x12,
    // 0x34} gives 0x1234.
    return (char) ((b[off + 1] & 0xFF) + (b[off + 0] << 8));
  }

  public static short getShort(byte[] b, int off) {
    // A sign-extended high byte yields the correct negative value: {0xFF, 0xFE} gives -2.
    return (short) ((b[off + 1] & 0xFF) + (b[off + 0] << 8));
  }

  public static int getInt(byte[] b, int off) {
    // Big-endian: {0x00, 0x00, 0x01, 0x02} gives 258.
    return ((b[off + 3] & 0xFF)) + ((b[off + 2] & 0xFF) << 8) + ((b[off + 1] & 0xFF) << 16) + ((b[off + 0] & 0xFF) << 24);
  }
  
  public static int getLittleEndianInt(byte[] b, int off) {
    // Little-endian: the same bytes {0x00, 0x00, 0x01, 0x02} give 0x02010000.
    return ((b[off + 0] & 0xFF)) + ((b[off + 1] & 0xFF) << 8) + ((b[off + 2] & 0xFF) << 16) + ((b[off + 3] & 0xFF) << 24);
  }

  public static float getFloat(byte[] b, int off) {
    // Reassembles the IEEE 754 bit pattern in big-endian order, mirroring putFloat.
    return Float.intBitsToFloat(((b[off + 3] & 0xFF)) + ((b[off + 2] & 0xFF) << 8) + ((b[off + 1] & 0xFF) << 16)+ ((b[off + 0] & 0xFF) << 24));
  }

  public static long getLong(byte[] b, int off) {
    // Masks with 0xFFL so each byte is widened to long before shifting; an int mask would lose
    // bytes shifted by 32 or more.
    return ((b[off + 7] & 0xFFL)) + ((b[off + 6] & 0xFFL) << 8)+ ((b[off + 5] & 0xFFL) << 16) + ((b[off + 4] & 0xFFL) << 24)
         + ((b[off + 3] & 0xFFL) << 32) + ((b[off + 2] & 0xFFL) << 40)+ ((b[off + 1] & 0xFFL) << 48) + ((b[off + 0] & 0xFFL) << 56);
  }
  
  public static double getDouble(byte[] b, int off) {
    return Double.longBitsToDouble(((b[off + 7] & 0xFFL)) + ((b[off + 6] & 0xFFL) << 8)
                                 + ((b[off + 5] & 0xFFL) << 16) + ((b[off + 4] & 0xFFL) << 24)
                                 + ((b[off + 3] & 0xFFL) << 32) + ((b[off + 2] & 0xFFL) << 40)
                                 + ((b[off + 1] & 0xFFL) << 48) + ((b[off + 0] & 0xFFL) << 56));
  }

  // writers
  public static void putBoolean(byte[] b, int off, boolean val) {
    b[off] = (byte) (val ? 1 : 0);
  }

  public static void putChar(byte[] b, int off, char val) {
    // Stores the low byte at off+1 and the high byte at off, matching getChar.
    b[off + 1] = (byte) (val >>> 0);
    b[off + 0] = (byte) (val >>> 8);
  }

  public static void putShort(byte[] b, int off, short val) {
    b[off + 1] = (byte) (val >>> 0);
    b[off + 0] = (byte) (val >>> 8);
  }

  public static void putInt(byte[] b, int off, int val) {
    b[off + 3] = (byte) (val >>> 0);
    b[off + 2] = (byte) (val >>> 8);
    b[off + 1] = (byte) (val >>> 16);
    b[off + 0] = (byte) (val >>> 24);
  }
  public static void putFloat(byte[] b, int off, float val) {
    // Writes the raw IEEE 754 bits, so getFloat on the same offset returns the identical value.
    int bytes = Float.floatToIntBits(val);
    b[off + 3] = (byte) (bytes >>> 0);
    b[off + 2] = (byte) (bytes >>> 8);
    b[off + 1] = (byte) (bytes >>> 16);
    b[off + 0] = (byte) (bytes >>> 24);
  }

  public static void putLong(byte[] b, int off, long val) {
    // Unsigned shifts place byte 0 as the most significant byte, the layout getLong reads back.
    b[off + 7] = (byte) (val >>> 0);
    b[off + 6] = (byte) (val >>> 8);
    b[off + 5] = (byte) (val >>> 16);
    b[off + 4] = (byte) (val >>> 24);
    b[off + 3] = (byte) (val >>> 32);
    b[off + 2] = (byte) (val >>> 40);
    b[off + 1] = (byte) (val >>> 48);
    b[off + 0] = (byte) (val >>> 56);
  }
  
  public static void putDouble(byte[] b, int off, double val) {
    long bytes = Double.doubleToLongBits(val);
    b[off + 7] = (byte) (bytes >>> 0);
    b[off + 6] = (byte) (bytes >>> 8);
    b[off + 5] = (byte) (bytes >>> 16);
    b[off + 4] = (byte) (bytes >>> 24);
    b[off + 3] = (byte) (bytes >>> 32);
    b[off + 2] = (byte) (bytes >>> 40);
    b[off + 1] = (byte) (bytes >>> 48);
    b[off + 0] = (byte) (bytes >>> 56);
  }
  
  /**
   * Reads four bytes as a big-endian int, the inverse of writeInt; each read() supplies one byte
   * in the range 0 to 255.
   */
  public static int readInt(InputStream inputStream) throws IOException {
    int b4 = inputStream.read();
    int b3 = inputStream.read();
    int b2 = inputStream.read();
    int b1 = inputStream.read();
    return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
  }
  
  public static void writeInt(OutputStream outputStream, int value) throws IOException {
    // Each write emits only the low 8 bits, so masking keeps the intended byte.
    outputStream.write((value >>> 24) & 0xff);
    outputStream.write((value >>> 16) & 0xff);
    outputStream.write((value >>> 8) & 0xff);
    outputStream.write((value >>> 0) & 0xff);
  }
  
  public static void writeLittleEndianInt(OutputStream outputStream, int value) throws IOException {
    // Least significant byte first, the stream counterpart of getLittleEndianInt.
    outputStream.write((value >>> 0) & 0xff);
    outputStream.write((value >>> 8) & 0xff);
    outputStream.write((value >>> 16) & 0xff);
    outputStream.write((value >>> 24) & 0xff);
  }

}
