/*
 * An EditText that routes every non-bold setTypeface(Typeface, int) call to the application's
 * shared typeface, discarding the style argument, and leaves bold calls to EditText as given. The
 * constructors simply delegate to the matching EditText constructors.
 */
package com.pelratro.qsb.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelratro.qsb.CustomApplication;

public class BrandEditText extends EditText { 
    public BrandEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BrandEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandEditText(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style != Typeface.BOLD) {
            super.setTypeface(CustomApplication.getInstance().getTypeface());
        } else {
            super.setTypeface(tf, style);
        }
    }
}
