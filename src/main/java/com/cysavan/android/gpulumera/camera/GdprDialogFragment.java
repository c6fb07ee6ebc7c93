/*
 * Builds the EU consent dialog on top of EuroConsentFragment. newInstance passes the given click
 * listener to setAgreeListener, setupViews adds nothing of its own, and the title comes from the
 * eugdpr_title string resource.
 */
package com.cysavan.android.gpulumera.camera;

import android.view.View;

import com.elvaren.android.pictail.sub1.R;

import app.consent.EuroConsentFragment;

public class GdprDialogFragment extends EuroConsentFragment
{
    public static GdprDialogFragment newInstance(View.OnClickListener listener)
    {
        GdprDialogFragment fragment = new GdprDialogFragment();
        fragment.setAgreeListener(listener);

        return fragment;
    }

    @Override
    protected void setupViews()
    {
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.eugdpr_title);
    }
}
