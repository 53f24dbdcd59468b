/*
 * A popup inflated from a layout into itself, with cancel, shop and setup buttons that are each
 * wired by their own setter. Touches on the background are swallowed so the screen behind does not
 * react.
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

public class PopupStoreView extends RelativeLayout {

    private RelativeLayout m_Layout;

    private Button m_ButtonSetup;
    private Button m_ButtonShop;
    private Button m_ButtonCancel;

    public PopupStoreView(Context context) {
        super(context);
        init(context);
    }

    public PopupStoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupStoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (m_Layout == null) {
            m_Layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_popup_store, this, true);
        }

        // Consumes all touches that land on the background rather than on a button.
        m_Layout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // All three buttons are found once here. The setters below only attach listeners to them,
        // each replacing any earlier one.
        m_ButtonCancel = (Button) m_Layout.findViewById(R.id.button_cancel);
        m_ButtonShop = (Button) m_Layout.findViewById(R.id.button_shop);
        m_ButtonSetup = (Button) m_Layout.findViewById(R.id.button_setup);
    }

    public void setOnCancelClickListener(OnClickListener listener) {
        m_ButtonCancel.setOnClickListener(listener);
    }

    public void setOnShopClickListener(OnClickListener listener) {
        m_ButtonShop.setOnClickListener(listener);
    }

    public void setOnSetupClickListener(OnClickListener listener) {
        m_ButtonSetup.setOnClickListener(listener);
    }

}
