/*
 * Provides an AlbumGridFragment through a factory method that adds no behavior.
 */
package com.cysavan.android.gpulumera.gallery;

public class AlbumPageFragment extends AlbumGridFragment {

    public static AlbumPageFragment newInstance() {
        return new AlbumPageFragment();
    }
}
