/*
 * Replaces the host's resource identifier lookup on UPSIDE_DOWN_CAKE and later. A leading @ is
 * stripped from the name, and the lookup is then passed on, so "@drawable/x" is looked up as
 * "drawable/x". Names without @ are passed through unchanged.
 */
package com.brileno.netplaymobile;

import android.content.res.AssetManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * A device's resource lookup reads "@drawable/name" as a reference to drawable/name, as
 * IrRemotePanel looks its key icons up; the host's port of it (Robolectric 4.18.1) finds no such
 * resource. This gives the host the device's reading. Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ResourceReferenceShadow extends ShadowArscAssetManager14 {

    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        String reference = name.startsWith("@") ? name.substring(1) : name;
        return ShadowArscAssetManager10.nativeGetResourceIdentifier(ptr, reference, defType, defPackage);
    }
}
