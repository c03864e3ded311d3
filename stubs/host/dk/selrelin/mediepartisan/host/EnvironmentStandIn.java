/*
 * Stand-in for Android's Os.setenv, which under Robolectric sets nothing: Android's Os calls go
 * through a wrapper whose setenv sets the variable in this process's environment with the C
 * library's setenv (through JNA), so native code loaded later, such as the NDI runtime reading
 * NDI_CONFIG_DIR, sees it as it would on a phone.
 */
package dk.selrelin.mediepartisan.host;

import android.system.ErrnoException;

import com.sun.jna.Library;
import com.sun.jna.Native;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

final class EnvironmentStandIn extends ForwardingOs {
    private interface C extends Library {
        int setenv(String name, String value, int overwrite);
    }

    private static final C LIBC = Native.load("c", C.class);

    private EnvironmentStandIn(Os os) {
        super(os);
    }

    static void install() {
        Os os = Libcore.getOs();
        if (!(os instanceof EnvironmentStandIn)) Libcore.compareAndSetOs(os, new EnvironmentStandIn(os));
    }

    @Override
    public void setenv(String name, String value, boolean overwrite) throws ErrnoException {
        if (LIBC.setenv(name, value, overwrite ? 1 : 0) != 0) {
            throw new ErrnoException("setenv", Native.getLastError());
        }
    }
}
