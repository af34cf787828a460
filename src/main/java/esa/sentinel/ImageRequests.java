package esa.sentinel;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class ImageRequests {

    /**
     * Each cast needs the object returned by the call to be an ImageRequestManager. Any other type
     * throws ClassCastException.
     */
    public static ImageRequestManager with(Context context){
        return (ImageRequestManager) b.b.a.e.r(context);
    }

    public static ImageRequestManager with(Fragment fragment){
        return (ImageRequestManager) b.b.a.e.s(fragment);
    }

    public static ImageRequestManager with(FragmentActivity activity){
        return (ImageRequestManager) b.b.a.e.t(activity);
    }
}
