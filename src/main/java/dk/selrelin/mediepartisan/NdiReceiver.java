/*
 * Wraps a native receiver handle: open returns it, video and audio fill the given Bitmap or byte
 * array through it, and close destroys it.
 */
package dk.selrelin.mediepartisan;

import android.graphics.Bitmap;

import java.io.IOException;

final class NdiReceiver implements AutoCloseable {
  private final long handle;

  NdiReceiver(final String library, final String name, final String address) throws IOException {
    handle = open(library, name, address);
    // A zero handle is treated as a failed open.
    if (handle == 0) throw new IOException("NDI-modtageren kunne ikke startes");
  }

  boolean video(final Bitmap target) {
    return video(handle, target);
  }

  int audio(final byte[] target) {
    return audio(handle, target);
  }

  @Override
  public void close() {
    destroy(handle);
  }

  private static native long open(String library, String name, String address);

  private static native boolean video(long handle, Bitmap target);

  private static native int audio(long handle, byte[] target);

  private static native void destroy(long handle);
}
