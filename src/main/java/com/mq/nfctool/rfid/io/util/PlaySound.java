/*
 * Plays a 150 ms beep on the notification stream at maximum volume, building the shared
 * ToneGenerator on the first call and reusing it for every later call.
 */
package com.mq.nfctool.rfid.io.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

public class PlaySound {
    private static ToneGenerator sToneGenerator;

    /**
     * A short beep when a read or write ends.
     */
    public static void playMedia(Context context) {
        if (sToneGenerator == null) {
            sToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        sToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
