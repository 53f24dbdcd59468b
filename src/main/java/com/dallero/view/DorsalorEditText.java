/*
 * An EditText that sends one dismiss signal to a single OnDismissListener from four sources: the
 * Done or Next editor action, the Back key released while the keyboard is up, loss of focus, and
 * an explicit dismiss() call. The listener is optional and each path checks it for null.
 * setOnDissmissListener replaces any earlier listener.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

public class DorsalorEditText extends EditText {

    private OnDismissListener m_Listener;

    public DorsalorEditText(Context context) {
        super(context);
        init();
    }

    public DorsalorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DorsalorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both Done and Next count as dismissal, while other actions such as Send or Go
                // are ignored.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (m_Listener != null) {
                        m_Listener.onDissmiss();
                    }
                }
                // Returning false leaves the action unconsumed, so TextView's default handling
                // still runs, such as Next moving focus.
                return false;
            }
        });
    }

    public void setOnDissmissListener(OnDismissListener listener) {
        m_Listener = listener;
    }

    public void dismiss() {
        if (m_Listener != null) {
            m_Listener.onDissmiss();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Back key released: drop focus and notify the listener
            clearFocus();

            // The clearFocus call above may already have fired onFocusChanged(false), which also
            // notifies. A listener can therefore get two calls for one Back press and should
            // tolerate repeats.
            if (m_Listener != null) {
                m_Listener.onDissmiss();
            }

            // Returning false lets the Back event go on to the input method, which then hides the
            // keyboard.
            return false;
        } else  {
            return super.dispatchKeyEvent(event);
        }
    }

    /** Notifies the listener when the text box loses focus. */
    @Override
    public void onFocusChanged(boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            if (m_Listener != null) {
                m_Listener.onDissmiss();
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Clear IME_FLAG_NO_ENTER_ACTION so the keyboard shows the editor action
        outAttrs.imeOptions &= ~0x40000000;
        return inputConnection;
    }

}
