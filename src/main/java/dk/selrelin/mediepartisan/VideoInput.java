package dk.selrelin.mediepartisan;

import java.io.IOException;

/** Kilden levererer uafhængige JPEG-billeder og afbryder ved fejl. */
interface VideoInput extends AutoCloseable {
  void start() throws IOException;

  /**
   * May return null, as UsbVideoInput does for wrong-size frames.
   */
  byte[] nextFrame() throws IOException;

  default void keepAlive() throws IOException {}

  @Override
  void close() throws IOException;
}
