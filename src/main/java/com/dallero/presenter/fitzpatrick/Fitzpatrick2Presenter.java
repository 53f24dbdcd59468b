/*
 * Drives the hair-colour step of the Fitzpatrick flow. When a view is attached it shows the stored
 * choice, it records each pick through the service, and it blocks advancing while the stored
 * colour is none. If the constructor got no view, setView must run before the other methods.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.data.entity.fitzpatrick.FitzpatrickData;
import com.dallero.data.entity.fitzpatrick.HairColor;
import com.dallero.domain.services.fitzpatrick.FitzpatrickService;
import com.dallero.presenter.common.IPresenter;

public class Fitzpatrick2Presenter implements IPresenter
{
    private Fitzpatrick2View m_Fitzpatrick2View;
    private FitzpatrickService m_FitzpatrickService;

    public Fitzpatrick2Presenter(Fitzpatrick2View fitzpatrick2View)
    {
        m_Fitzpatrick2View = fitzpatrick2View;
        m_FitzpatrickService = new FitzpatrickService();
    }

    /**
     * Replaces the view and highlights the hair colour already held in the service data, so an
     * earlier pick is shown again.
     */
    public void setView(Fitzpatrick2View fitzpatrick2View)
    {
        m_Fitzpatrick2View = fitzpatrick2View;
        FitzpatrickData fitzpatrickData = m_FitzpatrickService.GetFitzpatrickData();
        m_Fitzpatrick2View.selectPicture(fitzpatrickData.HairColor_2);
    }

    /**
     * clearAll runs before the new picture is marked so any previous highlight is removed, and
     * then the service stores the pick.
     */
    public void hairColorSelected(HairColor hairColor)
    {
        m_Fitzpatrick2View.clearAll();
        m_Fitzpatrick2View.selectPicture(hairColor);
        m_FitzpatrickService.selectHairColor(hairColor);
    }

    public void nextClicked()
    {
        // HairColor.none is the unanswered state, so the user sees an error instead of moving on.
        if(m_FitzpatrickService.GetFitzpatrickData().HairColor_2 == HairColor.none)
        {
            m_Fitzpatrick2View.showSelectionError();
        }
        else
        {
            m_Fitzpatrick2View.redirectToNextStep();
        }
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

    @Override
    public void destroy()
    {
        // Drops the view reference, so a later call that uses the view fails until setView
        // attaches one again.
        m_Fitzpatrick2View = null;
    }
}
