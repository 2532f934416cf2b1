// Stand-in for the support library's v7 GridLayout (android.support.v7.widget): the platform GridLayout under that name,
// since the served gridlayout-v7 AAR clashes with support-v4 19.1.0.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
