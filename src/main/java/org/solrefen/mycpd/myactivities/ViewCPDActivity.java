/*
 * Opens one CPD activity full screen in a DetailFragment. createIntent puts the activity's id into
 * the cpd_id extra, and onCreate passes it on to the fragment.
 */
package org.solrefen.mycpd.myactivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows one activity on a phone, where My activities has no detail pane.
 */
public class ViewCPDActivity extends FragmentActivity {

    public static Intent createIntent(Context context, String cpdId) {
        Intent intent = new Intent(context, ViewCPDActivity.class);
        intent.putExtra("cpd_id", cpdId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment already placed is found by its tag and reused; in both
        // cases it is given the id from the intent again.
        DetailFragment fragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag("detail_fragment");
        if (fragment == null) {
            fragment = DetailFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, "detail_fragment").commit();
        }
        fragment.setCpdId(getIntent().getStringExtra("cpd_id"));
    }
}
