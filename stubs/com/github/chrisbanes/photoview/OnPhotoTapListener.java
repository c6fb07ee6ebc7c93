package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stand-in for PhotoView's photo tap callback (the library is not served by any package
 * registry). Written from AlbumDetailFragment, which implements it. x and y are where the tap
 * fell on the shown photo, as fractions of its width and height.
 */
public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}
