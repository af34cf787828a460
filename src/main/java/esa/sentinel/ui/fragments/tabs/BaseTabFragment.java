/*
 * Common base for the tab fragments. It keeps each fragment instance across configuration changes
 * and gives subclasses the application object and a debuggable flag that is read once, when the
 * class loads.
 */
package esa.sentinel.ui.fragments.tabs;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import esa.sentinel.SentinelApplication;

public class BaseTabFragment extends Fragment {

    protected static boolean isTestBuild = SentinelApplication.isDebuggable();

    protected SentinelApplication app = SentinelApplication.getInstance();

    public BaseTabFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

}
