package cn.brimetec.chat.kit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * A KeyboardAwareLayout that also shows and hides the soft keyboard for an input field.
 */
public class InputAwareLayout extends KeyboardAwareLayout {
    public InputAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void showSoftKeyboard(EditText editText) {
        editText.requestFocus();
        inputMethodManager().showSoftInput(editText, 0);
    }

    /** afterHidden, when not null, runs once the keyboard has been asked to hide. */
    public void hideSoftKeyboard(EditText editText, Runnable afterHidden) {
        inputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (afterHidden != null) {
            afterHidden.run();
        }
    }
}
