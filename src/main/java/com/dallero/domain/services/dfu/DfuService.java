package com.dallero.domain.services.dfu;

import android.app.Activity;

import com.dallero.activities.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		// Tapping the DFU progress notification opens DfuNotificationActivity.
		return DfuNotificationActivity.class;
	}

	@Override
	protected boolean isDebug() {
		// Debug logging of the DFU library is turned off
		return false;
	}
}
