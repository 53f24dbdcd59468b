/*
 * A header bar inflated from a layout into itself. It holds a left image that acts as either a
 * menu button or a back button, plus a title text. The title starts in the light typeface and
 * switches to regular once setTitle is called.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.utils.Utils;

public class DorsalorHeaderView extends RelativeLayout {

    private RelativeLayout m_Layout;
    private ImageView m_ImageMenu;
    private ImageView m_ImageBranding;
    private TextView m_TextTitle;

    private float m_Density;

    public DorsalorHeaderView(Context context) {
        super(context);
        init(context);
    }

    public DorsalorHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DorsalorHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (m_Layout == null) {
            // With attachToRoot true, inflate returns the root, so m_Layout is this view itself.
            m_Layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_header, this, true);
        }

        m_ImageMenu = (ImageView) m_Layout.findViewById(R.id.image_menu);
        m_ImageBranding = (ImageView) m_Layout.findViewById(R.id.image_branding);
        m_TextTitle = (TextView) m_Layout.findViewById(R.id.text_dorsalor_header_title);

        m_Density = context.getResources().getDisplayMetrics().density;

        m_TextTitle.setTypeface(Utils.getTypefaceLight(context));
    }

    public void setMenuButtonVisible(int visible) {
        m_ImageMenu.setVisibility(visible);

        // Only INVISIBLE turns clicking off; VISIBLE and GONE leave clickability unchanged.
        if (visible == INVISIBLE) {
            m_ImageMenu.setClickable(false);
        }
    }

    /**
     * Turns the menu image into a back arrow with 10 dp padding. The listener replaces any menu
     * listener, since a view keeps only one click listener.
     */
    public void setBackButton(View.OnClickListener listener) {
        m_ImageMenu.setVisibility(VISIBLE);
        int padding = (int) (10 * m_Density);
        m_ImageMenu.setPadding(padding, padding, padding, padding);
        m_ImageMenu.setImageResource(R.drawable.arrow_left);
        m_ImageMenu.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        m_TextTitle.setText(title);
        m_TextTitle.setTypeface(Utils.getTypefaceRegular(getContext()));
    }

    /**
     * Replaces whatever click listener is set, including one from setBackButton.
     */
    public void setMenuListener(View.OnClickListener listener) {
        m_ImageMenu.setOnClickListener(listener);
    }

}
