/*
 * A listener interface whose one callback receives a UserData object.
 */
package com.dallero.view;

import com.dallero.data.entity.account.UserData;

public interface OnUserUpdateListener {

	void update(UserData userData);
}
