package com.cysavan.android.gpulumera.base;

import android.graphics.Typeface;

import app.ui.fragment.PermissionFragment;
import app.filter.ui.FontLoader;

/*
 * 해당 클래스에서 상속받는 Fragment 들의 Typeface를 적용해 준다.
 */
public class BaseTypefaceOwner extends PermissionFragment {

    @Override
    protected Typeface getTypeface() {
        // Every subclass gets FontLoader's shared body typeface, read at the time of each call.
        return FontLoader.bodyTypeface;
    }
}
