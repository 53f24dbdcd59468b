/*
 * A popup inflated from a layout into itself that swallows touches on its background. It exposes
 * one back button through setOnBackClickListener.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorsalor.suncoach.R;

public class PopupSoonView extends RelativeLayout {

    private RelativeLayout m_Layout;

    private Button m_ButtonBack;

    public PopupSoonView(Context context) {
        super(context);
        init(context);
    }

    public PopupSoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupSoonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (m_Layout == null) {
            m_Layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_popup_soon, this, true);
        }

        // Returning true consumes every touch that reaches the background, so the touch goes no
        // further to views behind the popup.
        m_Layout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        m_ButtonBack = (Button) m_Layout.findViewById(R.id.button_back);
    }

    /**
     * Replaces any earlier listener on the back button.
     */
    public void setOnBackClickListener(OnClickListener listener) {
        m_ButtonBack.setOnClickListener(listener);
    }

}
