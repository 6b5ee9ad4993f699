/*
 * First page of the connect flow: it shows fragment_connect_1 and, when CONNECT_NEXT is tapped,
 * asks the hosting ActivityConnect to advance with nextPage().
 */
package com.elvitec.universalremote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityConnect;

public class FragmentConnect1 extends Fragment {

    /**
     * Arguments are an empty Bundle; the page takes no parameters.
     */
    public static FragmentConnect1 newInstance() {
        Bundle args = new Bundle();

        FragmentConnect1 fragment = new FragmentConnect1();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialButton CONNECT_NEXT = (MaterialButton) view.findViewById(R.id.CONNECT_NEXT);

        CONNECT_NEXT.setOnClickListener(v -> {
            // Skips the tap when the fragment is detached or the activity is closing; the cast
            // requires the host to be ActivityConnect, otherwise a ClassCastException is thrown.
            if(getActivity() != null && !getActivity().isFinishing()) {
                ((ActivityConnect) getActivity()).nextPage();
            }
        });
    }

}
