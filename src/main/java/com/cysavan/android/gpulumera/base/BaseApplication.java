package com.cysavan.android.gpulumera.base;

/**
 * Adds nothing to CoreApplication; it is the application type for this package.
 */
public class BaseApplication extends CoreApplication {
}
