/*
 * The Robolectric host part: installs the stand-ins that Android's devices and services get here.
 * The start command, the tests and anyone driving the app call install() before the activity is
 * made.
 */
package dk.selrelin.mediepartisan.host;

import org.robolectric.RuntimeEnvironment;

public final class Host {
    private Host() {}

    public static void install() {
        AndroidKeyStoreStandIn.install();
        PhoneCameras.install();
        PhoneMicrophone.install();
        EnvironmentStandIn.install();
        // Robolectric leaves the app's native library folder unset; here it is the folder the JVM
        // loads the app's own libraries from (target/native).
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                System.getProperty("java.library.path");
    }
}
