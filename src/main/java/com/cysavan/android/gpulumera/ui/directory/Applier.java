/*
 * Single-argument callback that Optional.ifPresent calls with its held value.
 */
package com.cysavan.android.gpulumera.ui.directory;

public interface Applier<T> {
    void apply(T value);
}
