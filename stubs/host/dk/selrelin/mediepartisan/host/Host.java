/*
 * The Robolectric host part: installs the stand-ins that Android's devices and services get here.
 * The start command, the tests and anyone driving the app call install() before the activity is
 * made.
 */
package dk.selrelin.mediepartisan.host;

public final class Host {
    private Host() {}

    public static void install() {
        AndroidKeyStoreStandIn.install();
        PhoneCameras.install();
        PhoneMicrophone.install();
    }
}
