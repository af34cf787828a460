/*
 * Returns Glide's request manager for a context, fragment or activity, cast to
 * ImageRequestManager; the cast succeeds only if Glide is configured to create that class.
 */
package esa.sentinel;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class ImageRequests {

    public static ImageRequestManager with(Context context){
        return (ImageRequestManager) Glide.with(context);
    }

    public static ImageRequestManager with(Fragment fragment){
        return (ImageRequestManager) Glide.with(fragment);
    }

    public static ImageRequestManager with(FragmentActivity activity){
        return (ImageRequestManager) Glide.with(activity);
    }
}
