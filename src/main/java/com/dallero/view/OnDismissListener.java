/*
 * A listener interface with one no-argument onDissmiss callback.
 */
package com.dallero.view;

public interface OnDismissListener {

	void onDissmiss();
}
