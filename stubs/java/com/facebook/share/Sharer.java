/*
 * Stand-in for the Facebook Android SDK (com.facebook.share.Sharer), written for this project
 * because the SDK cannot be had here. Only its Result type is used: the stand-in ShareDialog hands
 * an (empty) one to the registered callback's onSuccess.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
