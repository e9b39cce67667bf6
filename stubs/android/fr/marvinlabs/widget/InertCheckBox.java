// Stand-in for MarvinLabs' InertCheckBox, which no registry serves: a CheckBox that takes no
// focus, clicks, touches or key presses, so the list row holding it gets them and sets its
// state with setChecked.
package fr.marvinlabs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;

public class InertCheckBox extends CheckBox {

    public InertCheckBox(Context context) {
        super(context);
        makeInert();
    }

    public InertCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        makeInert();
    }

    public InertCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        makeInert();
    }

    // Runs after the layout's attributes are applied, so it wins over them.
    private void makeInert() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setLongClickable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
