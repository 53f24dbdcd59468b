/*
 * Receives loaded program data so the screen can redraw itself.
 */
package com.dallero.presenter.common;

import com.dallero.data.entity.program.ProgramData;

public interface IProgramUIView
{
    void updateUI(ProgramData programData);
}
