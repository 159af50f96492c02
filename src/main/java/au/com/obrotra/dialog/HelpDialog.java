/*
 * Shows a help image with a title and up to two labelled buttons, unless the user earlier ticked
 * 'don't show' for that image. showOnce builds the arguments and shows the dialog, onViewCreated
 * lays out the buttons from them, and onClick records the tick in the activity's preferences and
 * runs the OK action after dismissing.
 */
package au.com.obrotra.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;

public class HelpDialog extends BaseDialog implements View.OnClickListener {

    private Runnable onOkRunnable;
    private boolean checked;

    public HelpDialog() {
        super(R.layout.dialog_help);
    }

    public static HelpDialog showOnce(BaseActivity activity, String title, int content, Runnable onOk, String... buttonTitles) {
        // The key is "hide:" plus the content resource's entry name, so an image named help_map
        // uses "hide:help_map"; only the key's presence counts, not its value. Returns null when
        // the dialog is suppressed.
        if (!activity.getPrefs().contains("hide:" + activity.getResources().getResourceEntryName(content))) {
            HelpDialog dlg = new HelpDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("content", content);
            args.putStringArray("buttons", buttonTitles);
            dlg.setArguments(args);
            // The OK action is kept in a field, not in the arguments.
            dlg.setOnOkRunnable(onOk);
            dlg.show(activity.getSupportFragmentManager(), null);
            return dlg;
        }
        return null;
    }

    private void setOnOkRunnable(Runnable r) {
        onOkRunnable = r;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.txt_title)).setText(args.getString("title"));
        ((ImageView) view.findViewById(R.id.img_content)).setImageResource(args.getInt("content"));
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_ok_with_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.chk_dont_show).setOnClickListener(this);
        String[] buttons = args.getStringArray("buttons");
        if (buttons != null) {
            // Two titles label the OK-with-cancel and cancel pair and hide the single OK button;
            // one title relabels the single OK's inner text; no titles or other counts keep the
            // layout's defaults.
            switch (buttons.length) {
                case 2: {
                    Button btnOk = (Button) view.findViewById(R.id.btn_ok_with_cancel);
                    Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
                    btnOk.setText(buttons[0]);
                    btnCancel.setText(buttons[1]);
                    boolean sole = buttons.length < 2;
                    btnOk.setVisibility(sole ? View.GONE : View.VISIBLE);
                    btnCancel.setVisibility(sole ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.btn_ok).setVisibility(sole ? View.VISIBLE : View.GONE);
                    break;
                }
                case 1: {
                    TextView btnOkInner = (TextView) view.findViewById(R.id.btn_ok_inner);
                    btnOkInner.setText(buttons[0]);
                    // The right arrow appears only when an OK action was supplied.
                    if (onOkRunnable != null)
                        btnOkInner.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_arrow_right, 0);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        Runnable r = null;
        switch (view.getId()) {
            case R.id.btn_ok_with_cancel:
            case R.id.btn_ok: {
                // The OK cases have no break and fall into default, so they also save the
                // preference and dismiss, then run the captured action; cancel and close reach
                // default with no action.
                r = onOkRunnable;
            }
            default: {
                // commit writes the preference at once, so the next showOnce call finds the key.
                if (checked)
                    getBaseActivity().getPrefs().edit().putBoolean("hide:" + getBaseActivity().getResources().getResourceEntryName(getArguments().getInt("content")), true).commit();
                dismiss();
                if (r != null)
                    r.run();
                break;
            }
            case R.id.chk_dont_show: {
                // The tick only updates the flag; the dialog stays open.
                checked = ((CheckBox) view).isChecked();
                break;
            }
        }
    }
}
