/*
 * Crops frames to a centered 16:9 area built from whole 32x18 blocks, capped at 1024x576, once as
 * a filter string and once for Bitmap previews.
 */
package dk.selrelin.mediepartisan;

import android.graphics.Bitmap;

final class Widescreen {
  // Beskærer midten til 16:9 i hele enheder af 32x18, højst 1024x576.
  static final String FILTER =
      "crop='32*floor(min(32,min(iw/32,ih/18)))':"
          + "'18*floor(min(32,min(iw/32,ih/18)))':(iw-ow)/2:(ih-oh)/2:"
          + "exact=1,setsar=1";
  private static final String UNITS = "floor(min(32,min(iw/32,ih/18)))";

  private Widescreen() {}

  /** Samme beskæring som FILTER, til forhåndsvisning. */
  static Bitmap cropPreview(Bitmap frame) {
    // 1920x1080 gives min(32, 60, 60) = 32 units, so the crop is 1024x576 at offset 448,252.
    // Frames smaller than 32x18 give 0 units and are returned uncropped.
    int units = Math.min(32, Math.min(frame.getWidth() / 32, frame.getHeight() / 18));
    if (units == 0) return frame;
    int width = 32 * units;
    int height = 18 * units;
    Bitmap crop = Bitmap.createBitmap(
        frame, (frame.getWidth() - width) / 2, (frame.getHeight() - height) / 2, width, height);
    // The source is recycled only when createBitmap returned a new bitmap, so callers must not
    // reuse frame afterwards.
    if (crop != frame) frame.recycle();
    return crop;
  }
}
