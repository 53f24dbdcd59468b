/*
 * Searchable list of advice entries. Each change in the search box is saved in a shared static
 * field and passed to the presenter, which reports matches through updateList, and the adapter
 * redraws from the activity's own list. Back closes an open drawer or returns to the planning or
 * coin screen, with a right swipe direction.
 */
package com.dallero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.adapters.AdviceAdapter;
import com.dallero.domain.entity.AdviceInfo;
import com.dallero.presenter.advice.AdvicePresenter;
import com.dallero.presenter.advice.IAdviceView;
import com.dallero.utils.Utils;
import com.dallero.view.DorsalorEditText;

import java.util.ArrayList;

public class SunAdviceActivity  extends BaseActivity implements IAdviceView
{
    private AdvicePresenter                        m_AdvicePresenter;

    private DorsalorEditText                          m_EditSearch;
    private ListView                                m_ListView;
    private AdviceAdapter	                    m_Adapter;
    /**
     * This list is handed to the adapter once, so updateList refills it in place and does not
     * replace it, keeping the adapter's reference valid.
     */
    private ArrayList<AdviceInfo>                   m_Items = new ArrayList<AdviceInfo>();
    private String                                  m_ClassName = "";
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sun_advice);
        initLayout("SunAdviceActivity", this);
        m_ClassName = getClass().getCanonicalName();
        getHeader().setTitle(getString(R.string.text_sun_advice_activity));
        m_ListView = (ListView) findViewById(R.id.list_items);
        m_EditSearch = (DorsalorEditText) findViewById(R.id.edit_search);
        m_Adapter = new AdviceAdapter(SunAdviceActivity.this, m_Items);
        m_ListView.setAdapter(m_Adapter);
        m_EditSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            // Fires on every text change, including one made by setText, and each change starts a
            // new search.
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
            {
                // Save last search
                DorsalorApplication.LastSearch = s.toString();
                search(DorsalorApplication.LastSearch);
            }
        });
        DorsalorApplication.logScreen(this, "Sun Advice");
    }

    @Override
    public void onPause()
    {
	super.onPause();

        m_AdvicePresenter.pause();
        hideProgress();
    }
    
    private void initializePresenter()
    {
        if (m_AdvicePresenter == null)
            m_AdvicePresenter = new AdvicePresenter(this.getBaseContext(), this);
    }
    
    @Override
    public void onResume()
    {
	super.onResume();

        initializePresenter();
        m_AdvicePresenter.resume();
    }

    private void search(String search)
    {
        // Creates the presenter if needed, because text changes can arrive before onResume has
        // run.
        initializePresenter();
        m_AdvicePresenter.search(search);
    }

    private void loadData()
    {
        // Setting the text fires the watcher, so this also reruns the search for the saved query.
        m_EditSearch.setText(DorsalorApplication.LastSearch);
    }
    
    @Override
    public void onBackPressed()
    {
	Intent	        Intent;

        // An open drawer takes the back press first; only when it is closed does back leave the
        // screen. The target is chosen the same way as at startup: SunSense standalone users or
        // other builds go to planning, and other SunSense users go to the coin screen.
        if (isDrawerOpen())
            hideDrawer();
        else
        {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            if (Utils.isSunSense(getBaseContext()))
            {
                if (Utils.isCurrentUserStandalone(getBaseContext()))
                    Intent = new Intent(getBaseContext(), PlanningActivity.class);
                else
                    Intent = new Intent(getBaseContext(), CoinActivity.class);    
            }
            else
                Intent = new Intent(getBaseContext(), PlanningActivity.class);
            Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(Intent);
            finish();
        }
    }        

    @Override
    public void updateList(ArrayList<AdviceInfo> list)
    {
        // The list is cleared and refilled from the presenter's list, so an empty result empties
        // the view once the adapter is notified.
        m_Items.clear();
        for (AdviceInfo info: list)
        {
            m_Items.add(info);
        }
        m_Adapter.notifyDataSetChanged();
    }
}
