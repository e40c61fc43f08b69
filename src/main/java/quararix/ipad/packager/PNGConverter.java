/*
 * Copies a PNG stream to the output chunk by chunk, after checking the 8-byte signature. Chunks
 * before a CgBI chunk pass through unchanged, and the CgBI chunk itself is dropped. After it, IDAT
 * data is gathered instead of written. At IEND the gathered data is inflated, each pixel's first
 * and third bytes are swapped, and the result is written as one IDAT with a new CRC, followed by
 * the original IEND.
 */
package quararix.ipad.packager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * PNG标准转换类，用于处理PNG图像的规正化及反规正化
 */
public class PNGConverter {
	private static final byte[] pngMagic = { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A };

	public static void normalized(InputStream is, OutputStream os) throws IOException, DataFormatException {
		// 读取魔数
		byte[] header = new byte[8];
		is.readNBytes(header, 0, header.length);
		if (!Arrays.equals(header, pngMagic)) {
			throw new IllegalArgumentException("InputStream is not unnormalized");
		}
		os.write(header);
		// 记录宽度和高度
		int width = 0, height = 0, length;
		String type;
		int crc32;
		ByteArrayOutputStream imageData = new ByteArrayOutputStream();
		// 读取chunk
		byte[] buf = new byte[4096];
		boolean hasAppleMark = false;
		// Each chunk is a length, a 4-character type, the data and a stored CRC. A length over
		// 1000000 stops the conversion with an Error.
		while ((length = BitsUtil.readInt(is)) >= 0) {
			type = readString(is, 4);
			if (length > 1000000) {
				throw new Error();
			}
			byte[] data = new byte[length];
			is.readNBytes(data, 0, length);
			crc32 = BitsUtil.readInt(is);
			// IHDR is read wherever it appears, because its first two ints give the size that IEND
			// needs.
			if (type.equals("IHDR")) {
				width = BitsUtil.getInt(data, 0);
				height = BitsUtil.getInt(data, 4);
			}

			// 不写入CgBI块
			if (type.equals("CgBI")) {
				hasAppleMark = true;
				continue;
			}
			if (!hasAppleMark) {
				BitsUtil.writeInt(os, length);
				os.write(type.getBytes());
				os.write(data);
				BitsUtil.writeInt(os, crc32);
				continue;
			}
			if (type.equals("IDAT")) {
				imageData.write(data);
				continue;
			}
			if (type.equals("IEND")) {
				// Allows one filter byte per row plus four bytes per pixel, so a 2 by 3 image
				// needs 2*3*4+3 = 27 bytes.
				long size = (long) width * height * 4 + height;
				if (width <= 0 || height <= 0 || size > Integer.MAX_VALUE) {
					throw new DataFormatException("Invalid image size");
				}
				// Passing true means the gathered data is raw deflate, with no zlib header or
				// checksum.
				Inflater inf = new Inflater(true);
				inf.setInput(imageData.toByteArray());
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				int count;
				// Stops once enough bytes exist or the inflater yields nothing more; any surplus
				// is cut off below.
				while (raw.size() < size && (count = inf.inflate(buf)) > 0) {
					raw.write(buf, 0, count);
				}
				inf.end();
				if (raw.size() < size) {
					throw new DataFormatException("Truncated image data");
				}
				byte[] pixels = Arrays.copyOf(raw.toByteArray(), (int) size);

				int offset = 0;
				for (int i = 0; i < height; i++) {
					// 跳过每行开头的过滤类型字节
					offset++;
					for (int k = 0; k < width; k++) {
						// BGRA 转换为 RGBA
						byte r, g, b, a;
						// A pixel stored as 10, 20, 30, 40 becomes 30, 20, 10, 40, with alpha
						// staying last. The filter byte at the start of each row is left as it is.
						r = pixels[offset + 2];
						g = pixels[offset + 1];
						b = pixels[offset + 0];
						a = pixels[offset + 3];
						pixels[offset++] = r;
						pixels[offset++] = g;
						pixels[offset++] = b;
						pixels[offset++] = a;
					}
				}
				// The default Deflater writes a zlib header, unlike the raw data read above.
				Deflater def = new Deflater();
				int n;
				def.setInput(pixels);
				def.finish();
				ByteArrayOutputStream tmp = new ByteArrayOutputStream();
				while ((n = def.deflate(buf)) > 0) {
					tmp.write(buf, 0, n);
				}
				def.end();
				byte[] compressed = tmp.toByteArray();
				CRC32 crc = new CRC32();
				crc.update("IDAT".getBytes());
				crc.update(compressed, 0, compressed.length);
				// The int cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1.
				int idatCrc32 = (int) crc.getValue();

				// IDAT
				BitsUtil.writeInt(os, compressed.length);
				os.write("IDAT".getBytes());
				os.write(compressed, 0, compressed.length);
				BitsUtil.writeInt(os, idatCrc32);

				// IEND
				BitsUtil.writeInt(os, length);
				os.write(type.getBytes());
				os.write(data);
				BitsUtil.writeInt(os, crc32);
				break;
			}

			BitsUtil.writeInt(os, length);
			os.write(type.getBytes());
			os.write(data);
			BitsUtil.writeInt(os, crc32);
		}
	}

	private static String readString(InputStream is, int length) throws IOException {
		byte[] buf = new byte[length];
		is.readNBytes(buf, 0, length);
		return new String(buf);
	}
}
