package com.cysavan.android.gpulumera.base;

/**
 * Adds nothing to app.ui.base.BaseApplication; it is the application type for this package.
 */
public class BaseApplication extends app.ui.base.BaseApplication {
}
