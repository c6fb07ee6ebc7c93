/*
 * Shows a dialog where the user types a folder name and passes the typed text to a registered
 * listener when the confirm button is tapped. Cancel only dismisses the dialog. The hint label and
 * the clear icon swap visibility as the input gains or loses focus, and the clear icon also
 * empties the input and hides the keyboard. setListener must be called before the user can reach
 * confirm, because the confirm handler calls the listener directly.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

public class FolderNameDialog extends Dialog {

    private EditText nameInput;
    private TextView hintText;
    private ImageView clearIcon;
    private RippleRelativeLayout confirmButton, cancelButton;

    /**
     * Receives the confirmed name; it stays null until setListener is called.
     */
    private OnNameConfirmListener listener;

    public FolderNameDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_mkdir);

        nameInput = findViewById(R.id.et_mkdir_name);
        hintText = findViewById(R.id.tv_mkdir_hint);
        clearIcon = findViewById(R.id.iv_mkdir_clear);
        cancelButton = findViewById(R.id.ly_mkdir_cancel);
        confirmButton = findViewById(R.id.ly_mkdir_confirm);

        cancelButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                // The text is passed on exactly as typed, including an empty string or surrounding
                // spaces, and the dialog is not dismissed here.
                String folderName = nameInput.getText().toString();
                listener.onNameConfirmed(folderName);
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the field to its idle look: the hint is shown, the clear icon is hidden,
                // the text is emptied and focus is dropped. The window's input mode also asks the
                // soft keyboard to stay hidden.
                clearIcon.setVisibility(View.INVISIBLE);
                hintText.setVisibility(View.VISIBLE);
                nameInput.setText("");
                nameInput.clearFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    clearIcon.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.INVISIBLE);
                } else {
                    // If the field loses focus with text in it, the clear icon stays visible and
                    // the hint stays hidden, so the typed name remains readable. Only an empty
                    // field goes back to showing the hint.
                    if(nameInput.getText().toString().isEmpty()) {
                        clearIcon.setVisibility(View.INVISIBLE);
                        hintText.setVisibility(View.VISIBLE);

                        nameInput.clearFocus();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });
    }

    /**
     * Callback that carries the name from the confirm button to whoever set it through
     * setListener.
     */
    public interface OnNameConfirmListener {
        void onNameConfirmed(String name);
    }

    public void setListener(OnNameConfirmListener listener) {
        this.listener = listener;
    }
}
