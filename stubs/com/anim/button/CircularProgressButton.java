// Stand-in for the app's copy of the circular progress button (com.anim.button): hands on to the served
// com.github.dmytrodanylyk.circular-progress-button library.
package com.anim.button;

import android.content.Context;
import android.util.AttributeSet;

public class CircularProgressButton extends com.dd.CircularProgressButton {

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
