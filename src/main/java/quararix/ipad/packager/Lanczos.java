/*
 * Scales an image by one ratio on both axes; each new size is truncated toward zero, so 57 × 2.0
 * gives 114 and 100 × 0.335 gives 33.
 */
package quararix.ipad.packager;

import java.awt.image.BufferedImage;

import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

/**
 * 以Lanczos3滤波缩放图片
 */
public class Lanczos {

	public static BufferedImage resizeImage(BufferedImage src, double ratio) {
		ResampleOp op = new ResampleOp((int) (src.getWidth() * ratio), (int) (src.getHeight() * ratio));
		op.setFilter(ResampleFilters.getLanczos3Filter());
		return op.filter(src, null);
	}
}
