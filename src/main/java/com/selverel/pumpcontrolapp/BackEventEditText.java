package com.selverel.pumpcontrolapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackEventEditText extends EditText {

    private OnEditTextImeBackListener mOnImeBack;

    public BackEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackEventEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackEventEditText(Context context) {
        super(context);
    }


    //needed to be able to dismiss & lose the focus from the edittext in the software keyboard too,
    // not just hitting "back" or enter
    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {

        // Only ACTION_UP, so the listener fires once per back press rather than on the down event
        // too. The event is passed on afterwards whether or not a listener is set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&    // do this when back button is pressed on softkeyboard
                event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null)
                mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Pass null to remove the listener.
     */
    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener ) {
        mOnImeBack = listener;
    }

    public interface OnEditTextImeBackListener {
        void onImeBack(BackEventEditText editText, String text);
    }
}
