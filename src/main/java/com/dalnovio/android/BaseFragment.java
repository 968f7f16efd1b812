/*
 * Base for fragments hosted in MainActivity: each fragment logs under its own class name and gets
 * a main-thread Handler in onCreate, so mHandler is null before onCreate runs.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();
    protected Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
    }

    protected MainActivity getMainActivity(){
        // Throws ClassCastException if the host activity is not a MainActivity.
        return (MainActivity)getActivity();
    }

    protected BaseFragment getFragment(){
        return this;
    }
}
