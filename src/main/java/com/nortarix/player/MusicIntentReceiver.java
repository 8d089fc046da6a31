/*
 * Turns system media-button broadcasts into app-level command broadcasts, and shows a toast when
 * audio output becomes noisy. A key press arrives as a KeyEvent extra. Only its key-down half is
 * used, and its key code is mapped to one of six command strings. The command is re-sent under
 * RECEIVER_ACTION with the string in an "action" extra, where MusicService's registered receiver
 * turns it into session callback calls.
 */
package com.nortarix.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class MusicIntentReceiver extends BroadcastReceiver {

    /**
     * Action of the re-broadcast; MusicService registers its receiver with a filter on exactly
     * this string, so both sides must keep it identical.
     */
    public static final String RECEIVER_ACTION = "com.nortarix.player.mediapressevent";

    private String myAction;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
        }
        else if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_BUTTON)){
            try {
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // A single press delivers both a down and an up event, so dropping everything but
                // ACTION_DOWN keeps one press from sending two commands.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return;
                switch (event.getKeyCode()) {
                    // The headset hook button and the play/pause key both map to the toggle
                    // command.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        myAction = "togglePlayPause";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        myAction = "play";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        myAction = "pause";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        myAction = "stop";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        myAction = "next";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        myAction = "prev";
                        break;
                }
                Intent newIntent = new Intent();
                newIntent.putExtra("action", myAction);
                newIntent.setAction(RECEIVER_ACTION);
                context.sendBroadcast(newIntent);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
