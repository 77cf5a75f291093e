/*
 * Part of the VPN device stand-in (VpnDevice.kt): Robolectric's ParcelFileDescriptor.dup copies
 * the file into a new one whose descriptor number cannot be read; this one opens the same file
 * again, so the duplicate has a real descriptor number that a child process inherits.
 */
package com.pc.olcrtcandroid.host;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDupParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
        try {
            java.lang.reflect.Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // Android's dup shares the original's offset and mode; this reopens the file
            // read-write with its own offset.
            return ParcelFileDescriptor.open(new File("/proc/self/fd/" + field.getInt(original)), ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
