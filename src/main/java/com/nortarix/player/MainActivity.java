/*
 * Shows PlayerService's status on one screen. onCreate first sets the text from the static
 * PlayerService.isPlaying flag, then registers a receiver for PlayerService.PLAYERSERVICE_RESULT
 * whose messages replace that text, until onDestroy unregisters it.
 */
package com.nortarix.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    public static final String TAG = "Player";

    private TextView playerStatus;

    // PlayerService broadcasts each change of its status; the screen shows the latest one.
    private final BroadcastReceiver playerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("PLAYERSERVICE_MESSAGE");
            // Calling equals on the literal makes a missing extra (null) match nothing. Any
            // unknown message also leaves the text as it was.
            if ("playerstarted".equals(message)) playerStatus.setText(R.string.status_playerstarted);
            else if ("playerstopped".equals(message)) playerStatus.setText(R.string.status_playerstopped);
            else if ("error".equals(message)) playerStatus.setText(R.string.status_error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        playerStatus = findViewById(R.id.player_status);
        // A broadcast sent before registration is not delivered, so the static flag gives the
        // starting text; registering after setting it lets later messages override it.
        playerStatus.setText(PlayerService.isPlaying ? R.string.status_playerstarted : R.string.status_playerstopped);
        registerReceiver(playerStatusReceiver, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; it must run before super.onDestroy while the
        // receiver is still registered.
        unregisterReceiver(playerStatusReceiver);
        super.onDestroy();
    }
}
