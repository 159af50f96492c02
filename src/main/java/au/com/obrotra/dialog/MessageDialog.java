/*
 * Shows a message with a title and an OK button, optionally with a cancel button or a 'don't show'
 * checkbox, through three static factories that fill the arguments and hold the callbacks in
 * fields. onViewCreated reveals the optional controls from the "confirm" and "check" flags, and
 * onClick runs the confirm action only when the checkbox state allows it. A dismiss action, when
 * set, runs on every kind of dismissal.
 */
package au.com.obrotra.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;

/**
 * 'OK / Cancel' dialog for generic messages
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener {

    private Runnable onConfirm, onDismiss;
    /**
     * Starts true so plain and confirm dialogs run their action on OK; the check mode resets it to
     * false.
     */
    private boolean checked = true;

    public MessageDialog() {
        super(R.layout.dialog_generic);
    }

    public static void show(BaseActivity activity, String message, String... title) {
        DialogFragment dlg = new MessageDialog();
        Bundle args = new Bundle();
        // Only the first title is used; no title or an empty first one falls back to the app's
        // full name.
        args.putString("title", title == null || title.length == 0 || TextUtils.isEmpty(title[0]) ? activity.getString(R.string.app_full_name) : title[0]);
        args.putString("message", message);
        dlg.setArguments(args);
        // Nothing is shown on an activity that is finishing.
        if (!activity.isFinishing()) {
            dlg.show(activity.getSupportFragmentManager(), null);
        }
    }

    public static void confirm(BaseActivity activity, String message, String title, String ok, final Runnable onOk) {
        MessageDialog dlg = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title == null || TextUtils.isEmpty(title) ? activity.getString(R.string.app_full_name) : title);
        args.putString("message", message);
        args.putString("ok", ok);
        args.putBoolean("confirm", true);
        dlg.setArguments(args);
        dlg.setOnConfirmRunnable(onOk);
        if (!activity.isFinishing()) {
            dlg.show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * Unlike confirm, no cancel button is shown; OK runs onOk only if the user ticked the
     * checkbox, and onDismiss runs however the dialog closes.
     */
    public static void showOnce(BaseActivity activity, String message, String title, String ok, final Runnable onOk, final Runnable onDismiss) {
        MessageDialog dlg = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title == null || TextUtils.isEmpty(title) ? activity.getString(R.string.app_full_name) : title);
        args.putString("message", message);
        args.putString("ok", ok);
        args.putBoolean("check", true);
        dlg.setArguments(args);
        dlg.setOnConfirmRunnable(onOk);
        dlg.setOnDismissRunnable(onDismiss);
        if (!activity.isFinishing()) {
            dlg.show(activity.getSupportFragmentManager(), null);
        }
    }

    private void setOnDismissRunnable(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    private void setOnConfirmRunnable(Runnable r) {
        this.onConfirm = r;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.txt_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.txt_message)).setText(args.getString("message"));
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(this);
        String okS = args.getString("ok");
        // An empty or missing label keeps the layout's text.
        if (!TextUtils.isEmpty(okS))
           ok.setText(okS);
        if (args.getBoolean("confirm")) {
            View btn = view.findViewById(R.id.btn_cancel);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        }
        if (args.getBoolean("check")) {
            View chk = view.findViewById(R.id.chk_dont_show);
            chk.setVisibility(View.VISIBLE);
            chk.setOnClickListener(this);
            // With the checkbox shown, OK runs the confirm action only after the box is ticked.
            checked = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok: {
                // The action is cleared after running, so it fires at most once per dialog
                // instance.
                if (onConfirm != null && checked) {
                    onConfirm.run();
                    onConfirm = null;
                }
                break;
            }
            case R.id.chk_dont_show: {
                checked = ((CheckBox)view).isChecked();
                // Returns before dismiss so ticking the box keeps the dialog open; cancel has no
                // case and only dismisses.
                return;
            }
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismiss != null) {
            onDismiss.run();
        }
    }
}
