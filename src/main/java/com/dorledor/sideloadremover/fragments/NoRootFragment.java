/*
 * Shows a fixed screen from the fragment_no_root layout; it holds no state and handles no input,
 * so the host only needs to attach it.
 */
package com.dorledor.sideloadremover.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorledor.sideloadremover.R;

public class NoRootFragment extends Fragment {

    public NoRootFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_root,container,false);
    }
}
