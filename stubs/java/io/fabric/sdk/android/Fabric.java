/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), written for this project because the SDK
 * cannot be had here. Starting it only remembers the kits it was given (the static list kits,
 * replaced on every call); nothing is started and no network is contacted.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {

    /** The kits given to the most recent Fabric.with call. */
    public static volatile List<Object> kits = Collections.emptyList();

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        Fabric.kits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }
}
