/*
 * Drives the eye-colour step of the Fitzpatrick flow. When a view is attached it shows the stored
 * choice, it records each new pick through the service, and it lets the user advance only once a
 * colour other than none is stored. If the constructor got no view, setView must run before the
 * other methods.
 */
package com.dallero.presenter.fitzpatrick;

import com.dallero.data.entity.fitzpatrick.EyeColor;
import com.dallero.data.entity.fitzpatrick.FitzpatrickData;
import com.dallero.domain.services.fitzpatrick.FitzpatrickService;
import com.dallero.presenter.common.IPresenter;

public class Fitzpatrick1Presenter implements IPresenter
{
    private Fitzpatrick1View m_Fitzpatrick1View;
    private FitzpatrickService m_FitzpatrickService = new FitzpatrickService();

    public Fitzpatrick1Presenter(Fitzpatrick1View fitzpatrick1View)
    {
        m_Fitzpatrick1View = fitzpatrick1View;
    }

    /**
     * Replaces the view and highlights the eye colour already held in the service data, so an
     * earlier pick is shown again.
     */
    public void setView(Fitzpatrick1View fitzpatrick1View)
    {
        m_Fitzpatrick1View = fitzpatrick1View;
        FitzpatrickData fitzpatrickData = m_FitzpatrickService.GetFitzpatrickData();
        m_Fitzpatrick1View.selectPicture(fitzpatrickData.EyeColor_2);
    }

    /**
     * clearAll runs first so any previous highlight is removed before the new picture is marked,
     * and then the service stores the pick.
     */
    public void eyeColorSelected(EyeColor eyeColor)
    {
        m_Fitzpatrick1View.clearAll();
        m_Fitzpatrick1View.selectPicture(eyeColor);
        m_FitzpatrickService.selectEyeColor(eyeColor);
    }

    public void nextClicked()
    {
        // EyeColor.none is the unanswered state, so the user cannot advance until a real colour is
        // stored.
        if(m_FitzpatrickService.GetFitzpatrickData().EyeColor_2 == EyeColor.none)
        {
            m_Fitzpatrick1View.showSelectionError();
        }
        else
        {
            m_Fitzpatrick1View.redirectToNextStep();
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
        m_Fitzpatrick1View = null;
    }
}
