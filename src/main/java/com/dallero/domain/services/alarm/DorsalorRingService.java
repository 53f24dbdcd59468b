/*
 * Android service that loops the device alarm sound, or the ringtone as a fallback, at half the
 * maximum alarm volume until the service is destroyed. onStartCommand creates and starts the
 * player once, onDestroy stops and releases it, and binding is not supported.
 */
package com.dallero.domain.services.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dallero.utils.Utils;

public class DorsalorRingService extends Service
{
    private MediaPlayer m_MediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // Only the first start builds a player; later starts while one exists leave playback
        // untouched.
        if (m_MediaPlayer == null) {
            m_MediaPlayer = MediaPlayer.create(this, RingtoneManager.getActualDefaultRingtoneUri(DorsalorRingService.this, RingtoneManager.TYPE_ALARM));

            if (m_MediaPlayer == null) {
                // Falls back to the ringtone when no player could be created for the alarm sound.
                m_MediaPlayer = MediaPlayer.create(this, RingtoneManager.getActualDefaultRingtoneUri(DorsalorRingService.this, RingtoneManager.TYPE_RINGTONE));
            }

            if (m_MediaPlayer != null) {
                m_MediaPlayer.setLooping(true);
            }

            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // Half the alarm stream maximum by integer division, e.g. a maximum of 7 gives 3; the
            // music stream gets the same value.
            int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)/2;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

            if (m_MediaPlayer != null && !m_MediaPlayer.isPlaying())
            {
                Utils.log("Start play");
                m_MediaPlayer.start();
            }
            else
            {
                Utils.log("Can't play ");
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            m_MediaPlayer.stop();
        }catch (Exception e) {

        }
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
