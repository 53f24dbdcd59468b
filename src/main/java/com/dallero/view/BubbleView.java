/*
 * A text bubble: a LinearLayout that inflates view_bubble into itself, gives its text field the
 * regular typeface from Utils, and shows caller text rendered as HTML.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.utils.Utils;

public class BubbleView extends LinearLayout {

	private Context m_Context;
	private TextView m_TextView;
	private LinearLayout m_Layout;
	
	public BubbleView(Context context) {
		super(context);
		init(context);
	}

	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		m_Context = context;
		// With attachToRoot set to true, the inflater returns the root, so m_Layout is this view
		// and findViewById searches its newly added children.
		if (m_Layout==null) m_Layout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_bubble,this,true);
		m_TextView = (TextView)m_Layout.findViewById(R.id.text_bubble);
		m_TextView.setTypeface(Utils.getTypefaceRegular(m_Context));
	}
	
	public void setTypeface(Typeface face) {
		m_TextView.setTypeface(face);
	}
	
	public void setText(String text) {
		// A null text is shown as empty. Otherwise, tags such as <b> are interpreted rather than
		// displayed.
		if (text==null) text = "";
		m_TextView.setText(Html.fromHtml(text));
	}
}
