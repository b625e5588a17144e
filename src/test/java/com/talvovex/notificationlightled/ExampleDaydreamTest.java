/*
 * Runs ExampleDaydream through the attach sequence the system uses, then checks its content. A
 * dynamic proxy takes the place of the dream's manager field and captures the intent passed to
 * startDreamActivity. The dream is bound, and attach is invoked by reflection on the returned
 * binder. After the looper runs, DreamActivity is built from the captured intent, which gives the
 * dream its window; only then can the clock view be found and the fullscreen flag read.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.widget.TextClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ExampleDaydreamTest {

    @Test
    public void attachedDreamShowsTheFullScreenClock() throws Exception {
        ExampleDaydream dream = Robolectric.setupService(ExampleDaydream.class);
        // The system's dream manager: it starts the DreamActivity that hands the dream its window.
        Intent[] dreamActivity = new Intent[1];
        // The manager interface is loaded by name. The proxy returns null for every call, which
        // only fits methods with void or object results.
        Class<?> managerType = Class.forName("android.service.dreams.IDreamManager");
        Object manager = Proxy.newProxyInstance(managerType.getClassLoader(), new Class<?>[] {managerType},
                (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) dreamActivity[0] = (Intent) args[0];
                    return null;
                });
        ReflectionHelpers.setField(dream, "mDreamManager", manager);

        IBinder binder = dream.onBind(new Intent(DreamService.SERVICE_INTERFACE));
        // attach is found on the binder's concrete class and called with a fresh token binder, two
        // false flags and a callback that ignores its result.
        binder.getClass()
                .getMethod("attach", IBinder.class, boolean.class, boolean.class, IRemoteCallback.class)
                .invoke(binder, new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                });
        // Idling lets the dream's posted attach work call startDreamActivity, so the intent is
        // captured before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DreamActivity.class, dreamActivity[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dream.findViewById(R.id.clock) instanceof TextClock);
        assertTrue(dream.isFullscreen());
    }
}
