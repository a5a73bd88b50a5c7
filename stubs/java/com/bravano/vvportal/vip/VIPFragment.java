// Stand-in for the VIP purchase page (billing, not rebuilt here): it says the purchase is not
// available and stays unpaid.
package com.bravano.vvportal.vip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cn.touchv.aLKlFr.R;

public class VIPFragment extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new VIPFragment().show(fragmentManager, "vip");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext()).setMessage(R.string.purchase_unpaid)
                .setPositiveButton(R.string.sts_14028, null).create();
    }
}
