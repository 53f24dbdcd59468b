/*
 * A popup for choosing between clear-sky and cloud-corrected UV types, with forecast, OK and
 * cancel buttons wired by setters. Tapping either the text or the image of a type calls
 * setSelected. That stores the type in m_UVType and repaints both choices through updateButtons,
 * and callers read the choice with getUVType. Touches on the background are swallowed.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;

public class PopupUVView extends RelativeLayout {

    private RelativeLayout m_Layout;

    private Button m_ButtonForecast;
    private Button m_ButtonOK;
    private Button m_ButtonCancel;

    private ImageView m_ImageView_ClearSky;
    private ImageView m_ImageView_Clouded;

    private TextView m_TextClearSky;
    private TextView m_TextClouded;

    /**
     * Starts at clear sky, and the updateButtons call in init shows this default before any tap.
     */
    private int m_UVType = GlobalConstants.UV_TYPE_CLEAR_SKY;

    public PopupUVView(Context context) {
        super(context);
        init(context);
    }

    public PopupUVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupUVView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (m_Layout == null) {
            m_Layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_popup_uv, this, true);
        }

        // Consumes background touches so they do not reach views behind the popup.
        m_Layout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        m_TextClearSky = (TextView) m_Layout.findViewById(R.id.text_clear_sky);
        m_TextClouded = (TextView) m_Layout.findViewById(R.id.text_clouded);

        m_ImageView_ClearSky = (ImageView) m_Layout.findViewById(R.id.image_clear_sky);
        m_ImageView_Clouded = (ImageView) m_Layout.findViewById(R.id.image_clouded_sky);

        m_ButtonForecast = (Button) m_Layout.findViewById(R.id.button_forecast);
        m_ButtonCancel = (Button) m_Layout.findViewById(R.id.button_cancel);
        m_ButtonOK = (Button) m_Layout.findViewById(R.id.button_ok);

        // The text and image of each option share one target, so either tap selects the same type.
        m_TextClearSky.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(GlobalConstants.UV_TYPE_CLEAR_SKY);
            }
        });

        m_TextClouded.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(GlobalConstants.UV_TYPE_CLOUDS);
            }
        });

        m_ImageView_ClearSky.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(GlobalConstants.UV_TYPE_CLEAR_SKY);
            }
        });

        m_ImageView_Clouded.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(GlobalConstants.UV_TYPE_CLOUDS);
            }
        });

        updateButtons();
    }

    /**
     * Returns the last type chosen by a tap or by setSelected, or clear sky by default.
     */
    public int getUVType() {
        return m_UVType;
    }

    /**
     * Resets both options to the plain image and white text, then highlights only the selected
     * one. A value matching neither constant leaves both plain.
     */
    private void updateButtons() {
        m_ImageView_ClearSky.setImageResource(R.drawable.popup_uv_clear);
        m_TextClearSky.setTextColor(Color.parseColor("#ffffff"));

        m_ImageView_Clouded.setImageResource(R.drawable.popup_uv_clouded);
        m_TextClouded.setTextColor(Color.parseColor("#ffffff"));

        if (m_UVType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
            m_ImageView_ClearSky.setImageResource(R.drawable.popup_uv_clear_on);
            m_TextClearSky.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDorsalorLight));
        } else if (m_UVType == GlobalConstants.UV_TYPE_CLOUDS) {
            m_ImageView_Clouded.setImageResource(R.drawable.popup_uv_clouded_on);
            m_TextClouded.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDorsalorLight));
        }
    }

    /**
     * An overload taking an int, separate from View.setSelected(boolean). Any int is stored as
     * given, and getUVType returns it unchanged.
     */
    public void setSelected(final int uv_type) {
        m_UVType = uv_type;
        updateButtons();
    }

    /**
     * Each button setter replaces any earlier listener, and none of them changes m_UVType.
     */
    public void setOnCancelClickListener(OnClickListener listener) {
        m_ButtonCancel.setOnClickListener(listener);
    }

    public void setOnOKClickListener(OnClickListener listener) {
        m_ButtonOK.setOnClickListener(listener);
    }

    public void setOnForecastClickListener(OnClickListener listener) {
        m_ButtonForecast.setOnClickListener(listener);
    }

}
