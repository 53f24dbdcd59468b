/*
 * Drives the skin-colour step of the Fitzpatrick flow. When a view is attached it shows the stored
 * choice, it records each pick through the service, and it blocks advancing while the stored
 * colour is none. If the constructor got no view, setView must run before the other methods.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.data.entity.fitzpatrick.FitzpatrickData;
import com.dallero.data.entity.fitzpatrick.SkinColor;
import com.dallero.domain.services.fitzpatrick.FitzpatrickService;
import com.dallero.presenter.common.IPresenter;

public class Fitzpatrick3Presenter implements IPresenter
{
    private Fitzpatrick3View m_Fitzpatrick3View;
    private FitzpatrickService m_FitzpatrickService;

    public Fitzpatrick3Presenter(Fitzpatrick3View fitzpatrick3View)
    {
        m_Fitzpatrick3View = fitzpatrick3View;
        m_FitzpatrickService = new FitzpatrickService();
    }

    /**
     * Replaces the view and highlights the skin colour already held in the service data, so an
     * earlier pick is shown again.
     */
    public void setView(Fitzpatrick3View fitzpatrick3View)
    {
        m_Fitzpatrick3View = fitzpatrick3View;
        FitzpatrickData fitzpatrickData = m_FitzpatrickService.GetFitzpatrickData();
        m_Fitzpatrick3View.selectPicture(fitzpatrickData.SkinColor_2);
    }

    /**
     * Handles a skin-colour pick: it clears any previous highlight, marks the new picture and
     * stores the pick through the service.
     */
    public void hairColorSelected(SkinColor skinColor)
    {
        m_Fitzpatrick3View.clearAll();
        m_Fitzpatrick3View.selectPicture(skinColor);
        m_FitzpatrickService.selectSkinColor(skinColor);
    }

    public void nextClicked()
    {
        // SkinColor.none is the unanswered state, so the user sees an error instead of moving on.
        if(m_FitzpatrickService.GetFitzpatrickData().SkinColor_2 == SkinColor.none)
        {
            m_Fitzpatrick3View.showSelectionError();
        }
        else
        {
            m_Fitzpatrick3View.redirectToNextStep();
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
        m_Fitzpatrick3View = null;
    }
}
