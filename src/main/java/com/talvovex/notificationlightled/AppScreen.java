package com.talvovex.notificationlightled;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

/**
 * The black screen that OverlayServicePlus opens over the lock screen while the display is not
 * on. It tells MyApp's ScreenListener when it starts, stops and is dismissed by a tap, and closes
 * on the "hideblack" broadcast or at the extra "endTime" (an elapsedRealtime deadline; 0 or a time
 * already past sets none). A second open while it shows moves the deadline.
 */
public class AppScreen extends Activity {
    public static final String hideAction = "com.talvovex.notificationlightled.hideblack";

    final Handler handler = new Handler();
    final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    final BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 27)
            setShowWhenLocked(true);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        View black = new View(this);
        black.setBackgroundColor(Color.BLACK);
        black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.aodDismissed();
                finish();
            }
        });
        setContentView(black);

        IntentFilter filter = new IntentFilter(hideAction);
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(hideReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(hideReceiver, filter);
        scheduleEnd(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        scheduleEnd(intent);
    }

    void scheduleEnd(Intent intent) {
        handler.removeCallbacks(endTask);
        long left = intent.getLongExtra("endTime", 0L) - SystemClock.elapsedRealtime();
        if (left > 0)
            handler.postDelayed(endTask, left);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApp.aodStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApp.aodStopped();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(endTask);
        unregisterReceiver(hideReceiver);
    }
}
