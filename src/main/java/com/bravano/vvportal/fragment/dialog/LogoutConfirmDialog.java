/*
 * Builds a two-button confirm dialog whose texts and flags travel in the fragment arguments, so
 * they survive when the dialog is recreated. newInstance packs them, and onCreate reads the cancel
 * flag and the tag. onCreateView fills the layout and routes both buttons to onClick, which
 * dismisses the dialog and reports a confirm to the listener given through setListener. The
 * listener is a plain field, so a recreated dialog has none until setListener is called again.
 */
package com.bravano.vvportal.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.callback.BaseDialogListener;
import com.bravano.vvportal.util.DialogUtil;

import cn.touchv.aLKlFr.R;

/**
 * A confirm dialog with a title, a message and two buttons; the answer goes to its listener.
 */
public class LogoutConfirmDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Told only of confirm clicks; while null, a confirm click just follows the dismiss flag.
     */
    private BaseDialogListener listener;
    /**
     * Copied from the "tag" argument in onCreate and passed back in onConfirm, which lets one
     * listener serving several dialogs tell them apart.
     */
    private String dialogTag;

    /**
     * The keys written here must match those read in onCreate, onCreateView and onClick.
     */
    public static LogoutConfirmDialog newInstance(String tag, String title, String message, String confirm, String cancel,
                                                  boolean cancelable, boolean dismissOnConfirm) {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        b.putString("title", title);
        b.putString("message", message);
        b.putString("confirm", confirm);
        b.putString("cancel", cancel);
        b.putBoolean("cancelable", cancelable);
        b.putBoolean("dismiss", dismissOnConfirm);
        LogoutConfirmDialog dialog = new LogoutConfirmDialog();
        dialog.setArguments(b);
        return dialog;
    }

    public void setListener(BaseDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onHostAttached(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.dialog_fragment_theme_no_full_screen);
        // Set in onCreate so that isCancelable() in onCreateView already reflects the argument
        // value.
        setCancelable(requireArguments().getBoolean("cancelable"));
        dialogTag = requireArguments().getString("tag");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogUtil.initDialogFragment(this, isCancelable());
        View v = inflater.inflate(R.layout.dialog_logout_confirm, container, false);
        Bundle b = requireArguments();
        ((TextView) v.findViewById(R.id.tv_dialog_title)).setText(b.getString("title"));
        ((TextView) v.findViewById(R.id.tv_dialog_message)).setText(b.getString("message"));
        TextView confirm = v.findViewById(R.id.btn_dialog_confirm);
        TextView cancel = v.findViewById(R.id.btn_dialog_cancel);
        confirm.setText(b.getString("confirm"));
        cancel.setText(b.getString("cancel"));
        // Both buttons share this listener; onClick tells them apart by view id.
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
        return v;
    }

    /**
     * Cancel closes the dialog; confirm closes it when asked to and tells the listener.
     */
    @Override
    public void onClick(View v) {
        // Any click that is not on the confirm button counts as cancel.
        boolean confirmed = v.getId() == R.id.btn_dialog_confirm;
        // Cancel always dismisses; confirm dismisses only when dismissOnConfirm was true,
        // otherwise the dialog stays open after confirm until something else dismisses it.
        if (!confirmed || requireArguments().getBoolean("dismiss")) {
            dismiss();
        }
        // Only confirm is reported, after any dismiss; a cancel click reaches no listener.
        if (confirmed && listener != null) {
            listener.onConfirm(dialogTag, v);
        }
    }
}
