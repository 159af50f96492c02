/*
 * Loads the URL passed as the argument in a WebView that fits pages to the screen width, allows
 * pinch zoom and hides the on-screen zoom buttons. A progress indicator is shown before loading
 * and hidden by the client's onPageFinished. A load error shows its description in a dialog.
 */
package au.com.obrotra.frag;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.obrotra.R;
import au.com.obrotra.dialog.MessageDialog;

public class WebFragment extends BaseFragment<String> {

    public WebFragment() {
        super(R.layout.frag_web);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        WebView web = (WebView) v.findViewById(R.id.web);

        WebSettings settings = web.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Progress is switched on before the client is set and the load starts, and only
        // onPageFinished switches it off.
        getBaseActivity().showProgress(true);

        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                getBaseActivity().showProgress(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                MessageDialog.show(getBaseActivity(), description, "Error");
            }
        });

        web.loadUrl(getArgs());
        web.setBackgroundColor(Color.BLACK);
    }
}
