/*
 * Maps the default display's power state to a coarse PowerState of ON, OFF, DOZE or OTHER, caching
 * the Display object in a static field on the first call.
 */
package app.aod;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public abstract class DisplayStateHelper {

    /**
     * Filled lazily on the first call and shared by every later caller.
     */
    private static Display defaultDisplay;

    public static PowerState getPowerState(Context context) {
        if (defaultDisplay == null) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            defaultDisplay = dm.getDisplay(Display.DEFAULT_DISPLAY);
        }
        switch (defaultDisplay.getState()) {
            case Display.STATE_UNKNOWN:
                return PowerState.OTHER;

            case Display.STATE_OFF:
                return PowerState.OFF;

            case Display.STATE_ON:
                return PowerState.ON;

            case Display.STATE_DOZE:
            case Display.STATE_DOZE_SUSPEND:
                return PowerState.DOZE;

            case Display.STATE_VR:
                return PowerState.OTHER;

            // ON_SUSPEND is grouped with the doze states rather than with ON.
            case Display.STATE_ON_SUSPEND:
                return PowerState.DOZE;

            default:
                return PowerState.OTHER;
        }
    }

    public enum PowerState {
        ON,
        OFF,
        DOZE,
        OTHER,
        ;
    }
}
