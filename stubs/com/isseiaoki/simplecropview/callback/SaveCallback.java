/*
 * Stand-in for com.isseiaoki:simplecropview, which no registry here serves; written from
 * PreTreatActivity's calls alone. The app passes null and saves the crop itself.
 */
package com.isseiaoki.simplecropview.callback;

/**
 * Empty here, while the library's version reports the saved Uri.
 */
public interface SaveCallback {
}
