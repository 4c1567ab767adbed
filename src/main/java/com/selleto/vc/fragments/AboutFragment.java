/*
 * Builds the about screen: it inflates the layout, fills the version line with this package's
 * installed version name, and makes the Pro button open the unlock app's store page through an
 * ACTION_VIEW intent.
 */
package com.selleto.vc.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selleto.vc.R;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Starts empty so that the version line is still formatted when the package lookup fails.
        String versionName = "";
        try {
            // Looks up this app's own package through the hosting activity, so the fragment must
            // be attached when its view is created.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.tv_version)).setText(getString(R.string.version, versionName));

        // Purchase Pro opens the unlock app's store page.
        view.findViewById(R.id.btn_pro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to start the intent is caught and printed, so the click then does
                // nothing instead of crashing. One such failure is having no app that handles
                // market links.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.selleto.vc.donate"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }
}
