/*
 * Robolectric shadow of YuvImage with a real JPEG encoder, which Robolectric lacks (its
 * compressToJpeg returns false). The NV21 picture inside the rectangle that YuvImage worked out is
 * turned into RGB with the full-range BT.601 matrix a JPEG file uses, and Bitmap.compress writes
 * it as JPEG at the requested quality.
 */
package dk.selrelin.mediepartisan.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
    /** offsets and strides are YuvImage's for the rectangle: Y first, then the VU rows. */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
            int[] offsets, int[] strides, int quality, OutputStream stream, byte[] storage) {
        if (format != ImageFormat.NV21) return false;
        int[] colors = new int[width * height];
        for (int row = 0; row < height; row++) {
            int luma = offsets[0] + row * strides[0];
            int chroma = offsets[1] + row / 2 * strides[1];
            for (int column = 0; column < width; column++) {
                int y = (yuv[luma + column] & 255) << 16;
                int v = (yuv[chroma + column / 2 * 2] & 255) - 128;
                int u = (yuv[chroma + column / 2 * 2 + 1] & 255) - 128;
                // 16-bit fixed point: 1.402, 0.344136, 0.714136 and 1.772.
                int red = (y + 91_881 * v) >> 16;
                int green = (y - 22_554 * u - 46_802 * v) >> 16;
                int blue = (y + 116_130 * u) >> 16;
                colors[row * width + column] = 0xff000000 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
            }
        }
        Bitmap picture = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        try {
            return picture.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            picture.recycle();
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
