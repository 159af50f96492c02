/*
 * Shows the chat page from the chat_url string resource in a full-screen, title-less dialog with
 * JavaScript enabled. A progress view in the layout is hidden when the web view reports a finished
 * page, and the close button dismisses the dialog.
 */
package au.com.obrotra.dialog;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.obrotra.R;

import org.json.JSONObject;

public class ChatDialog extends DialogFragment {

    private WebView web;
    private AsyncTask<Void, Exception, JSONObject> fetchUrlTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppBaseTheme_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_web, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog fills the screen. This is set in onStart, when the dialog window exists.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null fetch task is cancelled, with interruption allowed, before the dialog goes
        // away.
        view.findViewById(R.id.btn_close).setOnClickListener(close -> {
            if (fetchUrlTask != null) {
                fetchUrlTask.cancel(true);
            }
            dismiss();
        });
        web = (WebView) view.findViewById(R.id.web);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                View parent = getView();
                // The page can finish after the dialog was dismissed and its view destroyed, so a
                // missing view or progress view is ignored.
                if (parent == null) return;
                View progress = parent.findViewById(R.id.progress);
                if (progress == null) return;
                progress.setVisibility(View.GONE);
            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        // The client is set before loading starts, so the first page's finish is caught.
        web.loadUrl(getString(R.string.chat_url));
    }
}
