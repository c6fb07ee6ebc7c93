/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.cysavan.android.gpulumera.util;

public class FcmInstanceIDService {
}
