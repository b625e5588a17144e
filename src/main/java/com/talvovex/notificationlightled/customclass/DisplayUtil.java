package com.talvovex.notificationlightled.customclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.R;

import java.util.List;

/** Screen sizes, the stored display cutout, and the notification card on the black layer. */
public class DisplayUtil {

    /** The real size of the display, system bars included. */
    public static Point getScreenResolution(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Scales a rect given for a reference resolution to the real one, short side to short side and
     * long side to long side. The rect is not normalised: a top below its bottom stays so.
     */
    public static Rect scaleRect(Context context, Rect rect, Point reference) {
        Point size = getScreenResolution(context);
        float scaleX = (float) Math.min(size.x, size.y) / Math.min(reference.x, reference.y);
        float scaleY = (float) Math.max(size.x, size.y) / Math.max(reference.x, reference.y);
        return new Rect(Math.round(rect.left * scaleX), Math.round(rect.top * scaleY),
                Math.round(rect.right * scaleX), Math.round(rect.bottom * scaleY));
    }

    /**
     * The display cutout that Tutorial stored, scaled to the current resolution; an empty rect
     * (left and top 0) when none was stored.
     */
    public static Rect getCutoutRect(Context context, SharedPreferences prefs, boolean hideLock) {
        int width = prefs.getInt("pref_cutout_res_width", 0);
        int height = prefs.getInt("pref_cutout_res_height", 0);
        if (width == 0 || height == 0)
            return new Rect();
        Rect cutout = new Rect(prefs.getInt("pref_cutout_left", 0), prefs.getInt("pref_cutout_top", 0),
                prefs.getInt("pref_cutout_right", 0), prefs.getInt("pref_cutout_bottom", 0));
        return scaleRect(context, cutout, new Point(width, height));
    }

    /**
     * Fills the card with one row per notification (at most maxItems): icon, app label, time,
     * title and text (at most maxLines lines), as the preview settings say. A card that is not in
     * a window is measured and laid out here at the given width, so that it can be drawn at once.
     */
    public static void fillPreviewCard(CardView card, Context context, SharedPreferences prefs, List list,
                                       int width, int height, int maxItems, int maxLines) {
        LinearLayout rows = card.findViewById(R.id.snippet_rows);
        rows.removeAllViews();
        boolean left = prefs.getBoolean("prefGlowPrevLeft", false);
        boolean showText = prefs.getBoolean("prefGlowPrevText", true);
        boolean showTime = prefs.getBoolean("prefGlowPrevTime", true);
        boolean divide = prefs.getBoolean("prefStylePrevDivide", true);
        LayoutInflater inflater = LayoutInflater.from(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.size() && i < maxItems; i++) {
            AodUtils.GlowSettings item = (AodUtils.GlowSettings) list.get(i);
            if (i > 0 && divide)
                inflater.inflate(R.layout.notification_snippet_divider, rows, true);
            View row = inflater.inflate(R.layout.notification_snippet_row, rows, false);
            ((LinearLayout) row).setGravity(left ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            ((ImageView) row.findViewById(R.id.snippet_icon)).setImageDrawable(loadIcon(context, item));
            ((TextView) row.findViewById(R.id.snippet_app)).setText(item.appName);
            TextView time = row.findViewById(R.id.snippet_time);
            if (showTime && item.timestamp != 0)
                time.setText(DateUtils.getRelativeTimeSpanString(item.timestamp, now, DateUtils.MINUTE_IN_MILLIS));
            else
                time.setVisibility(View.GONE);
            TextView title = row.findViewById(R.id.snippet_title);
            title.setText(item.title);
            title.setGravity(left ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            TextView text = row.findViewById(R.id.snippet_text);
            text.setText(item.text);
            text.setMaxLines(maxLines);
            text.setGravity(left ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            if (!showText || item.text.equals(""))
                text.setVisibility(View.GONE);
            rows.addView(row);
        }
        if (!card.isAttachedToWindow()) {
            card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            card.layout(0, 0, card.getMeasuredWidth(), card.getMeasuredHeight());
        }
    }

    /**
     * The notification's small icon from its package (or from this app, for the battery entries,
     * whose key is not a package), else the app's icon.
     */
    private static Drawable loadIcon(Context context, AodUtils.GlowSettings item) {
        Drawable icon = null;
        if (item.iconRes > 0) {
            icon = Icon.createWithResource(item.packageName, item.iconRes).loadDrawable(context);
            if (icon == null)
                icon = Icon.createWithResource(context, item.iconRes).loadDrawable(context);
        }
        if (icon == null) {
            try {
                icon = context.getPackageManager().getApplicationIcon(item.packageName);
            } catch (Exception e) {
                icon = context.getPackageManager().getDefaultActivityIcon();
            }
        }
        return icon;
    }
}
