/*
 * Shows a full-screen splash image and tells the hosting activity when a fixed two-second showing
 * has elapsed. onCreateView fixes an absolute deadline, keeps it across recreation through the
 * saved state, and posts a delayed callback on the root view for whatever time remains.
 * onViewCreated then loads the background into the image view found there. The host must implement
 * SplashListener, which onAttach checks, and the callback reaches it only while the fragment is
 * attached.
 */
package esa.sentinel.splash;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import esa.sentinel.ImageRequestBuilder;
import esa.sentinel.ImageRequests;
import esa.sentinel.R;

/**
 * Fragment displaying application start/splash screen
 */
public class SplashFragment extends Fragment {
    
    /**
     * Tag of this fragment
     */
    public static final String TAG = SplashFragment.class.getSimpleName();
    
    private SplashListener mListener;
    /**
     * Wall-clock time in milliseconds at which the splash should end; saved under "timeMillis" so
     * a recreated fragment resumes the same countdown instead of starting a new one.
     */
    private long mTargetTimeMillis;
    
    private ImageView mBackgroundView;
    
    /**
     * Creates a new instance of SplashFragment
     */
    public static SplashFragment newInstance() {
        return new SplashFragment();
    }
    
    /**
     * Loads the background image
     */
    private void loadBackground(View view, Bundle savedInstanceState) {
        ImageRequestBuilder<Drawable> request =
                ImageRequests
                        .with(this)
                        .load(R.drawable.bg_splash);
        request.centerCrop();
        request.skipMemoryCache(true);
        
        // mBackgroundView is assigned in onCreateView, which the framework runs before
        // onViewCreated, so the target view is already set when this is called.
        request.into(mBackgroundView);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("timeMillis", mTargetTimeMillis);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        loadBackground(view, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // A host activity that does not implement SplashListener fails here with a
            // ClassCastException naming that activity.
            mListener = (SplashListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement ISplashFragmentListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        
        long curTimeMillis = System.currentTimeMillis();
        if (savedInstanceState == null) {
            mTargetTimeMillis = curTimeMillis + 2000;
        }
        else {
            mTargetTimeMillis = savedInstanceState.getLong("timeMillis");
        }
        // Example: created at 10,000 ms the deadline is 12,000; recreated at 11,500 the rest is
        // 500 ms; restored at 12,600 it is -600, and the delay below is clamped to 0 so the
        // callback fires at once.
        long restTimeMillis = mTargetTimeMillis - curTimeMillis;
        
        mBackgroundView = (ImageView) rootView.findViewById(R.id.splash_bg);
        
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDetach sets mListener to null, and the posted callback can still fire after that.
                // This check then skips it.
                if (mListener != null) {
                    mListener.onSplashFinished();
                }
            }
        }, restTimeMillis <= 0 ? 0 : restTimeMillis);
        
        return rootView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    /**
     * Interface to be implemented by the Activity
     * which is to display this structure.
     */
    public interface SplashListener {
        /**
         * Called once the splash/start screen has finished showing
         */
        void onSplashFinished();
    }
}
