/*
 * Shows one content page, chosen by the PAGE_ID intent extra, as HTML text plus a list of buttons.
 * On each resume a PagePresenter, created once, is asked for the page and calls back showPage
 * through IPageView. When the page's content is an empty div, showPage hides the text area and
 * puts the buttons in a centered list instead of the one below the text. Every exit slides the
 * screen out to the right.
 */
package com.dallero.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.adapters.ButtonAdapter;
import com.dallero.data.entity.program.ButtonData;
import com.dallero.data.entity.program.PageData;
import com.dallero.presenter.page.IPageView;
import com.dallero.presenter.page.PagePresenter;
import com.dallero.utils.Utils;

import java.util.ArrayList;

/**
 * Implements IPageView so PagePresenter can deliver the loaded page to showPage.
 */
public class PageActivity extends BaseActivity implements IPageView
{
    // Layout
    private WebView m_WebView;
    private TextView m_TextSubHeader;
    private ListView m_ListButtonsBelow;
    private ListView m_ListButtonsCentered;

    // Control
    private PagePresenter m_PagePresenter;
    private String m_PageId;
    private ButtonAdapter m_Adapter;
    /**
     * Backing list held by m_Adapter. showPage refills it in place rather than replacing it, so
     * the adapter keeps seeing the same list.
     */
    private ArrayList<ButtonData> m_Buttons = new ArrayList<>();

    //region ACTIVITY

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Init super
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_page);
        initLayout("PageActivity", this);

        // Init layout
        m_WebView = (WebView) findViewById(R.id.text_information);
        m_TextSubHeader = (TextView) findViewById(R.id.text_sub_header);
        m_ListButtonsBelow = (ListView) findViewById(R.id.list_buttons_below);
        m_ListButtonsCentered = (ListView) findViewById(R.id.list_buttons_centered);
        // One adapter serves both lists; showPage makes at most one of them visible, so the
        // buttons appear in only one place.
        m_Adapter = new ButtonAdapter(this, m_Buttons);
        m_ListButtonsBelow.setAdapter(m_Adapter);
        m_ListButtonsCentered.setAdapter(m_Adapter);
        // A transparent background draws the HTML over the activity's own background, and the
        // WebView renders with a software layer.
        m_WebView.setBackgroundColor(Color.TRANSPARENT);
        m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Header
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setTitle(getString(R.string.text_sun_advice_activity));
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setBackButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume()
    {
        // Init super and resume presenters
        super.onResume();
        // The presenter is built on the first resume only and reused after that.
        initializePresenter();

        // Load page
        m_PageId = getIntent().getStringExtra("PAGE_ID");
        // The page is loaded again from the intent extra on every resume, so returning to the
        // activity redraws it.
        m_PagePresenter.showPage(m_PageId);
    }

    private void initializePresenter()
    {
        if(m_PagePresenter == null)
        {
            m_PagePresenter = new PagePresenter(getBaseContext(), this);
        }
    }

    //endregion

    //region EVENTS

    @Override
    public void showPage(PageData page)
    {
        // A null page hides every view.
        if(page != null)
        {
            Utils.log("SHOW PAGE " + page.PageId);
            DorsalorApplication.logScreen(this, page.AnalyticsTitle);

            // Text
            boolean existText = true;
            // Only content that trims to exactly an empty div counts as no text; any other markup,
            // even whitespace inside the div, is shown.
            if(!page.TextContent.trim().equals("<div></div>"))
            {
                m_TextSubHeader.setText(page.Title);
                // The asset base URL lets relative links and images in the HTML resolve to files
                // in the app's assets folder.
                m_WebView.loadDataWithBaseURL("file:///android_asset/", page.TextContent, "text/html",
                        "utf-8", null);
            }
            else
            {
                m_WebView.setVisibility(View.GONE);
                m_TextSubHeader.setVisibility(View.GONE);
                existText = false;
            }

            // Buttons
            if(page.Buttons.size() > 0)
            {
                // Positions
                if(existText)
                {
                    // With text, the buttons go in the list below it; without text, the centered
                    // list is used instead.
                    m_ListButtonsBelow.setVisibility(View.VISIBLE);
                    m_ListButtonsCentered.setVisibility(View.GONE);
                }
                else
                {
                    m_ListButtonsBelow.setVisibility(View.GONE);
                    m_ListButtonsCentered.setVisibility(View.VISIBLE);
                }

                // Adapter
                m_Buttons.clear();
                // m_Buttons is cleared first so repeated resumes do not add the page's buttons
                // twice, and then the adapter is told the data changed.
                for(ButtonData button : page.Buttons) m_Buttons.add(button);
                m_Adapter.notifyDataSetChanged();
            }
            else
            {
                m_ListButtonsBelow.setVisibility(View.GONE);
                m_ListButtonsCentered.setVisibility(View.GONE);
            }
        }
        else
        {
            // No page: hide everything
            m_WebView.setVisibility(View.GONE);
            m_TextSubHeader.setVisibility(View.GONE);
            m_ListButtonsBelow.setVisibility(View.GONE);
            m_ListButtonsCentered.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        if(isDrawerOpen()) hideDrawer();
        else
        {
            // The swipe direction is set before finish, whose override adds the slide-right
            // animation.
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            finish();
        }
    }

    @Override
    public void finish()
    {
        // Finish activity
        super.finish();
        // Called after super.finish, so every exit, not only back presses, uses the
        // slide-out-to-the-right transition.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    //endregion
}
