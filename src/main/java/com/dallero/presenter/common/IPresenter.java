/*
 * Lifecycle calls a screen forwards to its presenter: resume, pause, destroy.
 */
package com.dallero.presenter.common;

public interface IPresenter
{
    void resume();
    void pause();
    void destroy();
}
