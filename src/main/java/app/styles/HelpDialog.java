package app.styles;

import android.app.Activity;
import android.app.AlertDialog;

import com.talvovex.notificationlightled.R;

/**
 * The app's help: a title, the help text and a close button. SettingsTips opens it from its menu and
 * Tutorial from its help link.
 */
public class HelpDialog {

    private final Activity activity;

    public HelpDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        show(true);
    }

    /**
     * A cancelable dialog also closes on back or a tap outside; the close button always closes it.
     */
    public void show(boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_text)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.help_close, null)
                .show();
    }
}
