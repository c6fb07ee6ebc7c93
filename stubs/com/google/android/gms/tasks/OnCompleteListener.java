package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Play services Tasks completion callback, which no package registry serves.
 * Written from PictailBaseActivity (remote config fetch).
 */
public interface OnCompleteListener<TResult> {

    void onComplete(@NonNull Task<TResult> task);
}
