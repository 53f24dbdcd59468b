/*
 * A listener interface with one no-argument update callback.
 */
package com.dallero.view;

public interface OnCircleUpdateListener {

	void update();
}
