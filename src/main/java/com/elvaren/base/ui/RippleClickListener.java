package com.elvaren.base.ui;

import android.view.View;

/**
 * Receives a tap on a RippleRelativeLayout. Screens and dialogs implement it next to
 * View.OnClickListener.
 */
public interface RippleClickListener {
    void onClickRipple(View view);
}
