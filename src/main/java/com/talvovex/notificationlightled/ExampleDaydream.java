/*
 * Shows the fullscreen_clock layout as a dimmed, fullscreen dream whose window stays on and which
 * takes touches instead of waking on them.
 */
package com.talvovex.notificationlightled;

import android.service.dreams.DreamService;
import android.view.MotionEvent;
import android.view.WindowManager;

public class ExampleDaydream extends DreamService {

    // Always report the touch event as handled
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setFullscreen(true);
        setScreenBright(false);
        // Interactive mode passes touches to the views instead of ending the dream.
        setInteractive(true);

        setContentView(R.layout.fullscreen_clock);

        // Stops the display timing out while the dream shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
    }

}
