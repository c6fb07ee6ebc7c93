/**
 * The camera screen's tests draw with Robolectric's Android graphics (as CameraSaveTest and
 * StartApp do): a photo's bitmaps behave as on a device, where cutting a bitmap to its own size
 * copies a mutable one (the legacy bitmap shadow hands back the bitmap itself, which the full
 * ratio's crop then recycles).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.cysavan.android.gpulumera.camera;

import org.robolectric.annotation.GraphicsMode;
