package com.elvaren.base.ui.bottomsheet;

/**
 * Told when the sheet of a BottomSheetLayout has been dismissed.
 */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout layout);
}
