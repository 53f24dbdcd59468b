/*
 * Lifecycle observer that refreshes the program whenever the observed lifecycle resumes. The
 * resume handler starts a new thread, which reads the stored token and several resource values and
 * calls ProgramService.updateProgram under DorsalorApplication.LockUpdate, the same lock
 * StartUpService holds for its own update. Pause does nothing.
 */
package com.dallero.domain.services.common;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.program.ProgramService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class ApplicationObserver implements LifecycleObserver {
    private Context m_Context;

    public ApplicationObserver(Context context) {
        m_Context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void connectListener() {
        new Thread() {
            public void run() {
                Utils.log("Check for new program");
                ProgramService programService = new ProgramService(m_Context);
                UtilsSharedPreferences utilsSharedPreferences = new UtilsSharedPreferences(m_Context);

                // Holding LockUpdate keeps this refresh from running at the same time as any other
                // updateProgram call guarded by the same lock.
                synchronized (DorsalorApplication.LockUpdate) {
                    String token = utilsSharedPreferences.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                    String whiteLabelUuid = m_Context.getString(R.string.white_label_uuid);
                    String programId = m_Context.getString(R.string.program_id);
                    // Drops the first three characters of the resource and prefixes '#', e.g.
                    // "#ff1a2b3c" becomes "#1a2b3c".
                    String colorHex = "#" + m_Context.getString(R.string.colorDorsalor).substring(3);
                    String fontLocation = m_Context.getString(R.string.font_location);
                    try {
                        programService.updateProgram(token, whiteLabelUuid, programId, colorHex, fontLocation);
                    } catch (Exception ex) {
                        Utils.log("Failed to update program");
                    }
                }
            }
        }.start();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void disconnectListener() {

    }
}
