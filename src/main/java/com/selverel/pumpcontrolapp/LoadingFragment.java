/*
 * Shows a waiting screen while a connection is made. Its message, button label and spinner tint
 * come from the shared AppStart instance. onCreateView binds the four views. setMessage and
 * showRegisterInfo let the host change the text or reveal the register hint and button later, and
 * both return false if the views are not bound yet. The button sends the hosting MenuActivity back
 * to its start fragment.
 */
package com.selverel.pumpcontrolapp;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lantatia.ic_sds.AppStart;

public class LoadingFragment extends Fragment {

    private TextView tvMessage;
    private ProgressBar pbLoading;
    private TextView tvRegisterInfo;
    private Button cmdReadOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);

        tvMessage = (TextView) view.findViewById(R.id.tvLoadingFragmentMessage);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoadingFragment);
        tvRegisterInfo = (TextView) view.findViewById(R.id.tvLoadingFragmentRegisterInfo);
        cmdReadOnly = (Button) view.findViewById(R.id.cmdLoadingFragmentReadOnly);

        tvMessage.setText(AppStart.getStaticInstance().getTitleByName("connecting"));
        // The spinner is tinted only when it has an indeterminate drawable; SRC_IN recolours its
        // pixels with the primary colour and keeps their alpha.
        if (pbLoading.getIndeterminateDrawable() != null) {
            pbLoading.getIndeterminateDrawable().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
        tvRegisterInfo.setText(AppStart.getStaticInstance().getTitleByName("register_info_text"));
        cmdReadOnly.setText(AppStart.getStaticInstance().getTitleByName("ok"));
        cmdReadOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the host is not a MenuActivity the cast throws, the exception is only
                // printed, and the click does nothing.
                try {
                    ((MenuActivity)getActivity()).showStartFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Returns false while tvMessage is still null, before onCreateView has run, so the caller can
     * tell the text was not applied.
     */
    public boolean setMessage(String message) {
        if (tvMessage != null) {
            tvMessage.setText(message);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The hint and the button are shown together, and only when both views are bound.
     */
    public boolean showRegisterInfo() {
        if (tvRegisterInfo != null && cmdReadOnly != null) {
            tvRegisterInfo.setVisibility(View.VISIBLE);
            cmdReadOnly.setVisibility(View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }
}
