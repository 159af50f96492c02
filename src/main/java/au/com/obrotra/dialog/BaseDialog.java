/*
 * Gives dialogs a shared base: a title-less style, a layout inflated from the id given to the
 * constructor, and one Serializable argument kept under "params" in the fragment arguments. A
 * dialog can be handed to an API call as its response handler; onResponse stores the result as the
 * argument and shows the dialog unless the host activity handles an error. Subclasses read the
 * argument back with getArgs in onViewCreated.
 */
package au.com.obrotra.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.widget.SmartAdapter;

import java.io.Serializable;

/**
 * Abstract base dialog
 */
public abstract class BaseDialog<T extends Serializable> extends DialogFragment implements JsonAPI.ResponseHandler<T> {

    private int layout;

    public BaseDialog(int layout) {
        this.layout = layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppBaseTheme_Dialog);
    }

    public BaseActivity getBaseActivity() {
        // Casts the host, so the dialog must be attached to a BaseActivity, or a MainActivity for
        // getMainActivity, or the cast fails.
        return (BaseActivity) getActivity();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @SuppressWarnings("unchecked")
    public T getArgs() {
        Bundle args = getArguments();
        // Returns null when no arguments were ever set.
        return args == null ? null : (T) args.getSerializable("params");
    }

    public BaseDialog<T> setArgs(T arg) {
        Bundle b = new Bundle();
        b.putSerializable("params", arg);
        setArguments(b);
        return this;
    }

    @Override
    public void onResponse(BaseActivity activity, T result, Throwable cause) {
        // The result is stored before show, while the fragment is not yet added, so the argument
        // is in place when onViewCreated runs.
        setArgs(result);
        if (!handleError(activity, cause))
            show(activity.getSupportFragmentManager(), null);
    }

    protected boolean handleError(BaseActivity activity, Throwable cause) {
        // A true result stops onResponse from showing the dialog.
        return activity.handleError(cause);
    }

    protected <X> SmartAdapter<X> createListAdapter(BaseActivity activity, X[] data, int layout, Object... bindings) {
        // Wraps the single layout id in a one-element array.
        return createListAdapter(activity, data, new int[]{layout}, bindings);
    }

    protected <X> SmartAdapter<X> createListAdapter(BaseActivity activity, X[] data, int[] layout, Object... bindings) {
        return SmartAdapter.create(activity, data, layout, bindings);
    }

    protected RedAntAPI redant() {
        return getBaseActivity().getRedAntAPI();
    }

    protected SelvetoAPI selveto() {
        return getBaseActivity().getSelvetoAPI();
    }
}
