/*
 * Declares a SettingFragment subclass that adds no members of its own.
 */
package com.cysavan.android.gpulumera.camera.settings;

public class PlainSettingItem extends SettingFragment {

}
