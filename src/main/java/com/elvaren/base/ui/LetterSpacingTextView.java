/*
 * Shows text with adjustable letter spacing and keeps the caller's raw text apart from what is
 * displayed. On Lollipop and later, each setText hands the spacing to the platform letterSpacing.
 * On older releases, applySpans rebuilds the displayed text with a narrowed non-breaking space
 * between characters, while getText still returns the raw text.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class LetterSpacingTextView extends TextView {

    private CharSequence text;
    private float letterSpacing = 0.1f;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // TextView's constructor passes the text through setText, which stores the raw text; the
        // field has no initializer, so it is kept. From Lollipop on the shown text is the raw text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            text = super.getText();
        }
        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            text = super.getText();
        }
        setCustomLetterSpacing(letterSpacing);
        invalidate();
    }

    /**
     * Puts a non-breaking space after every character except the last, then scales each space to
     * letterSpacing of its width. For example, "abc" grows to length 5 with spans at indices 1 and
     * 3. Calling super.setText bypasses the override, so the raw text field is kept and the
     * override is not re-entered.
     */
    private void applySpans() {
        if (text == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            builder.append(text.charAt(i) + "");
            if (i + 1 < text.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());
        // Text of zero or one character has no spaces, so no spans are added.
        if (builder.toString().length() > 1) {
            for (int i = 1; i < builder.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan(letterSpacing), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, BufferType.SPANNABLE);
    }

    @Override
    public float getLetterSpacing() {
        return letterSpacing;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    public void setCustomLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            applySpans();
        } else {
            super.setLetterSpacing(letterSpacing);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The raw text is stored first so applySpans reads it. Before Lollipop, reapplying the
        // spacing replaces the shown text with a spannable copy whatever type was passed in.
        this.text = text;
        super.setText(text, type);
        setCustomLetterSpacing(letterSpacing);
    }
}
