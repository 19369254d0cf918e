/*
 * Settings screen with a single reset button whose click calls TutorialPrefs.reset with the host
 * activity.
 */
package org.solrefen.mycpd.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.utils.TutorialPrefs;

public class TutorialSettingsFragment extends android.support.v4.app.Fragment {

    public static TutorialSettingsFragment newInstance() {
        TutorialSettingsFragment fragment = new TutorialSettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button btnReset = (Button) view.findViewById(R.id.reset_button);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is read at click time, and no confirmation or message follows the
                // reset.
                TutorialPrefs.reset(getActivity());
            }
        });
    }
}
