/*
 * A DrawerLayout that stores the Context it was built with. Through setCurrentActivity it also
 * stores a caller-given name and BaseActivity, and those two are always set together as a pair.
 */
package com.dallero.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import com.dallero.activities.BaseActivity;

public class DorsalorDrawer extends DrawerLayout {

    private float lastX;
    private float lastY;
    private String m_CurrentName;
    private BaseActivity m_CurrentActivity;
    private Context m_Context;


    public DorsalorDrawer(Context context) {
        super(context);
        m_Context = context;
    }

    public DorsalorDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Context = context;
    }

    /**
     * Overwrites both fields on every call, and nulls are stored as given.
     */
    public void setCurrentActivity(String name, BaseActivity activity) {
        m_CurrentName = name;
        m_CurrentActivity = activity;
    }

}
