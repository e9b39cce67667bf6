// Stand-in for the support library's GridLayout, which no registry serves: the platform's
// GridLayout does the same work on the API levels the app runs on.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ignores app: namespace layout attributes, unlike the support GridLayout.
 */
public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
