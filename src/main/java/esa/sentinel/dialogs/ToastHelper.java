package esa.sentinel.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;

public class ToastHelper {
    
    /**
     * SentinelApplication.getInstance() is read once, when this class loads. Every helper below
     * uses that stored value, so the application must already be available before the first toast.
     */
    private static SentinelApplication app = SentinelApplication.getInstance();
    
    /**
     * Resolves the string resource and shows it as a long toast. resId must name a string
     * resource, or getString throws.
     */
    public static void showLongRes(int resId) {
        String msg = app.getString(resId);
        showLong(msg);
    }
    
    public static void showLongResWithIcon(
            int resId, boolean isCentered, int iconId, int position) {
        String msg = app.getString(resId);
        showLongWithIcon(msg, isCentered, iconId, position);
    }
    
    /**
     * Creates a long period toast
     * @param msg the message to be displayed
     */
    public static void showLong(String msg) {
        // Inflates toast_layout and puts msg into its R.id.text view. That view must exist and be
        // a TextView, or the cast or setText fails.
        LayoutInflater inflater = (LayoutInflater)
                app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // No parent is passed, so the layout is inflated without a root to attach to.
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        
        Toast toast = new Toast(app);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    
    /**
     * Creates a long period toast with an icon, which can be placed in
     * one of the four standard positions relative to the text: left, top,
     * right or bottom
     * @param msg the message to be displayed
     * @param isCentered whether the message should be vertically centered on
     *                   the screen
     * @param iconId the resource id of the drawable to be displayed as icon
     * @param position the available position values are:
     *                 Gravity.LEFT, Gravity.START, Gravity.TOP,
     *                 Gravity.RIGHT, Gravity.END or Gravity.BOTTOM;
     *                 any other value shows no icon
     */
    public static void showLongWithIcon(String msg, boolean isCentered,
                                        int iconId, int position) {
        LayoutInflater inflater = (LayoutInflater)
                app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        
        Drawable image;
        // The themed getDrawable overload exists only from Lollipop on. Older releases fall back
        // to the overload without a theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image = app.getResources().getDrawable(iconId, app.getTheme());
        }
        else {
            image = app.getResources().getDrawable(iconId);
        }
        // Positions map to setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom). Any
        // value not listed adds no icon, but the drawable is still loaded above, so iconId must be
        // valid in every case.
        switch (position) {
            case Gravity.LEFT:
            // LEFT and START are distinct constants, so both labels are needed to cover absolute
            // and relative left. The same holds for RIGHT and END below.
            case Gravity.START: //left
                text.setCompoundDrawablesWithIntrinsicBounds(image,
                                                             null, null, null);
                break;
            case Gravity.TOP:
                text.setCompoundDrawablesWithIntrinsicBounds(null,
                                                         image, null, null);
                break;
            case Gravity.BOTTOM:
                text.setCompoundDrawablesWithIntrinsicBounds(null,
                                                         null, null, image);
                break;
            case Gravity.RIGHT:
            case Gravity.END: //right
                text.setCompoundDrawablesWithIntrinsicBounds(null,
                                                         null, image, null);
                break;
        }
        
        Toast toast = new Toast(app);
        // Gravity changes only when isCentered is set, with zero x and y offsets. Otherwise the
        // toast keeps the platform's default placement.
        if(isCentered) {
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        }
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    
    public static void showShortRes(int resId) {
        String msg = app.getString(resId);
        showShort(msg);
    }
    
    public static void showShortResWithIcon(
            int resId, boolean isCentered, int iconId, int position) {
        String msg = app.getString(resId);
        showShortWithIcon(msg, isCentered, iconId, position);
    }
    
    /**
     * Creates a short period toast
     * @param msg the message to be displayed
     */
    public static void showShort(String msg) {
        // Same steps as showLong, except the duration is LENGTH_SHORT.
        LayoutInflater inflater = (LayoutInflater)
                app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        
        Toast toast = new Toast(app);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    
    /**
     * Creates a short period toast with an icon, which can be placed in
     * one of the four standard positions relative to the text: left, top,
     * right or bottom
     * @param msg the message to be displayed
     * @param isCentered whether the message should be vertically centered on
     *                   the screen
     * @param iconId the resource id of the drawable to be displayed as icon
     * @param position the available position values are:
     *                 Gravity.LEFT, Gravity.START, Gravity.TOP,
     *                 Gravity.RIGHT, Gravity.END or Gravity.BOTTOM;
     *                 any other value shows no icon
     */
    public static void showShortWithIcon(String msg, boolean isCentered,
                                         int iconId, int position) {
        // Mirrors showLongWithIcon step for step and differs only in duration, so a change to icon
        // placement must be made in both.
        LayoutInflater inflater = (LayoutInflater)
                app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        
        Drawable image;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image = app.getResources().getDrawable(iconId, app.getTheme());
        }
        else {
            image = app.getResources().getDrawable(iconId);
        }
        switch (position) {
            case Gravity.LEFT:
            case Gravity.START: //left
                text.setCompoundDrawablesWithIntrinsicBounds(image,
                                                             null, null, null);
                break;
            case Gravity.TOP:
                text.setCompoundDrawablesWithIntrinsicBounds(null,
                                                             image, null, null);
                break;
            case Gravity.BOTTOM:
                text.setCompoundDrawablesWithIntrinsicBounds(null,
                                                             null, null, image);
                break;
            case Gravity.RIGHT:
            case Gravity.END: //right
                text.setCompoundDrawablesWithIntrinsicBounds(null,
                                                             null, image, null);
                break;
        }
        
        Toast toast = new Toast(app);
        if(isCentered) {
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
