/*
 * Detects the soft keyboard from height changes: onSizeChanged compares the old and new heights
 * against a threshold of 100 dp in pixels and calls every registered shown or hidden listener in
 * registration order. The shown code only adds listeners.
 */
package cn.brimetec.chat.kit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the soft keyboard appears or goes: with adjustResize the window, and so
 * this layout, shrinks or grows by the keyboard's height.
 */
public class KeyboardAwareLayout extends LinearLayout {
    public interface OnKeyboardShownListener {
        void onKeyboardShown();
    }

    public interface OnKeyboardHiddenListener {
        void onKeyboardHidden();
    }

    /** Less than this is no keyboard. */
    private static final int MIN_KEYBOARD_DP = 100;

    private final List<OnKeyboardShownListener> shownListeners = new ArrayList<>();
    private final List<OnKeyboardHiddenListener> hiddenListeners = new ArrayList<>();

    public KeyboardAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnKeyboardShownListener(OnKeyboardShownListener listener) {
        shownListeners.add(listener);
    }

    public void addOnKeyboardHiddenListener(OnKeyboardHiddenListener listener) {
        hiddenListeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout; without this return the growth from nothing would read as
        // the keyboard hiding.
        if (oldh == 0) {
            return;
        }
        int keyboard = (int) (MIN_KEYBOARD_DP * getResources().getDisplayMetrics().density);
        // A shrink of more than the threshold means shown, e.g. 800 to 400 at density 1 drops 400
        // > 100; changes of 100 px or less notify no one.
        if (oldh - h > keyboard) {
            // Iterating over a copy lets a listener register listeners from inside its callback
            // without a ConcurrentModificationException.
            for (OnKeyboardShownListener listener : new ArrayList<>(shownListeners)) {
                listener.onKeyboardShown();
            }
        } else if (h - oldh > keyboard) {
            for (OnKeyboardHiddenListener listener : new ArrayList<>(hiddenListeners)) {
                listener.onKeyboardHidden();
            }
        }
    }
}
