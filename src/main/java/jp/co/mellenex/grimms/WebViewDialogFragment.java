/*
 * Shows a web page inside a dialog sized to most of the screen and reports how it closed through
 * Native.notifyWebViewResult, keyed by the URL passed to newInstance. newInstance stores the
 * method, body and URL as arguments; onCreateDialog reads them, builds the dialog, starts the GET
 * or POST load and wires the WebView callbacks, back key and close button. The user closing it
 * (back key, close button or the custom back URL) reports true. A main-frame load error or a
 * finished page with no URL closes the dialog, reports false and shows an alert. Links to hosts
 * not in AllowedHosts.hosts are handed to an external app.
 */
package jp.co.mellenex.grimms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;


import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;

public class WebViewDialogFragment extends DialogFragment {
    /**
     * Views found in the dialog layout are held weakly so the fragment does not keep them alive;
     * each stays null if its view id is missing or has another type.
     */
    private WeakReference<ImageButton> buttonRef = null;
    private WeakReference<WebView> webViewRef = null;
    private WeakReference<ProgressBar> progressBarRef = null;
    /**
     * Host activity used as the context for the error alert; set on attach and cleared in
     * onDetach.
     */
    private Activity _activity = null;
    /**
     * Identifier passed back with every notifyWebViewResult call; newInstance sets it to the page
     * URL.
     */
    private String callbackId = null;

    /**
     * The three values go into the arguments Bundle, where onCreateDialog reads them back by the
     * same keys; the callback id is set directly on the instance.
     */
    public static WebViewDialogFragment newInstance(String method,String data, String url) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("method_type", method);
        args.putString("send_data", data);
        args.putString("url", url);
        fragment.setArguments(args);
        fragment.setCallbackId(url);
        DebugLogger.logInfo("WebViewDialogFragment","url:"+url);

        return fragment;
    }

    /**
     * A non-Activity context leaves _activity unchanged.
     */
    private void captureActivity(Context context){
        if ( context instanceof Activity ) {
            this._activity = (Activity) context;
        }
    }
    /**
     * getDialog() can return null before the dialog exists or after it is gone, so both calls are
     * guarded.
     */
    void hideAndDismiss() {
        Dialog dialog = getDialog();
        if(dialog != null) {
            dialog.hide();
            dialog.dismiss();
        }
    }

    public void setCallbackId(String id) { this.callbackId = id; }

    private static boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.US);
        for (String allowed_host : AllowedHosts.hosts) {
            if (allowed_host == null || allowed_host.isEmpty()) {
                continue;
            }
            String a = allowed_host.toLowerCase(Locale.US);
            // An entry with a leading dot matches only subdomains: ".example.com" accepts
            // "a.example.com" but not "example.com".
            if (a.startsWith(".")) {
                if (h.endsWith(a)) {
                    return true;
                }
            } else if (h.equals(a) || h.endsWith("." + a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the current load before the dialog closes so no further page callbacks run while it is
     * being dismissed.
     */
    void stopLoading() {
        WebView webView = this.webViewRef.get();
        if(webView != null){
            webView.stopLoading();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        DebugLogger.logDebug("WebViewDialogFragment","onAttach(Activity)");
        super.onAttach(activity);
        // Above API 22 the Context overload stores the activity, so this older overload only
        // stores it on API 22 and below.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            return;
        }
        captureActivity(activity);
    }
    /**
     * Runs on API 23 and above, where onAttach(Activity) returns early, so the activity is stored
     * once.
     */
    @Override
    public void onAttach(Context context) {
        DebugLogger.logDebug("WebViewDialogFragment","onAttach(Context)");
        super.onAttach(context);
        captureActivity(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String method_type = getArguments().getString("method_type");
        String send_data = getArguments().getString("send_data");
        String url = getArguments().getString("url");

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A window feature has to be requested before content is set, so this must come before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.webview_dialog);

        // Tapping outside does not close the dialog, so every close goes through a path that calls
        // notifyWebViewResult.
        dialog.setCanceledOnTouchOutside(false);

        // The transparent window background lets the layout's own drawing show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Each dimension keeps seven eighths of the screen with integer division: a 1080x1920
        // display gives 1080-135=945 wide and 1920-240=1680 high.
        params.width = metrics.widthPixels - (metrics.widthPixels / 8);
        params.height = metrics.heightPixels- (metrics.heightPixels / 8);
        dialog.getWindow().setAttributes(params);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Only the key release is handled, so the back press closes the dialog once; the
                // key-down event returns false and passes through.
                if( (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) ){
                    DebugLogger.logInfo("WebViewDialogFragment","WebView::onKey BACK_KEY pressed");

                    stopLoading();

                    dismiss();

                    // true reports a close by the user, as opposed to false for load failures.
                    Native.notifyWebViewResult(true,callbackId);

                    return true;
                }
                else{
                    return false;
                }
            }
        });

        // The weak references are filled here from the dialog's content view; the code below reads
        // them back.
        View v = dialog.findViewById(R.id.webView1);
        if( (v != null) && (v instanceof WebView) ){
            this.webViewRef = new WeakReference<WebView>((WebView)v);
        }
        v = dialog.findViewById(R.id.progressBar1);
        if( (v != null) && (v instanceof ProgressBar) ){
            this.progressBarRef = new WeakReference<ProgressBar>((ProgressBar)v);
        }
        v = dialog.findViewById(R.id.button1);
        if( (v != null) && (v instanceof ImageButton) ){
            this.buttonRef = new WeakReference<ImageButton>((ImageButton)v);
        }

        WebView webview = this.webViewRef.get();
        if(webview != null) {

            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.getSettings().setJavaScriptEnabled(true);

             // A POST is sent only when a body exists; its bytes use the platform default charset.
             // Any other method, or POST without data, loads the URL with a plain GET.
             if ("POST".equals(method_type) && send_data != null) {
                 webview.postUrl(url, send_data.getBytes());
            } else {
                 webview.loadUrl(url);
            }

            webview.setVisibility(View.VISIBLE);

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // A null or empty URL means there is no page to show, so the dialog closes and
                    // reports failure instead of hiding the progress bar.
                    if (!"".equals(url) && url != null) {
                        super.onPageFinished(view, url);
                        DebugLogger.logInfo("WebViewDialogFragment", "onPageFinished() url:" + url);
                        ProgressBar progressBar = WebViewDialogFragment.this.progressBarRef.get();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // このWebViewDialogFragmentは表示できない状態（表示すべきページが無い）ので閉じる
                        WebViewDialogFragment.this.hideAndDismiss();
                        //ネイティブ側でイベントハンドリングするため C++(Native.notifyWebViewResult())にコールバックを返す
                        Native.notifyWebViewResult(false,callbackId);
                        // Passing HTTP 404 makes the alert show the network-error text with "404"
                        // as its code.
                        showErrorDialog(HttpURLConnection.HTTP_NOT_FOUND);
                    }
                }

                // The progress bar is shown at each page start and hidden again in onPageFinished.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // プログレスバー表示
                    ProgressBar progressBar = WebViewDialogFragment.this.progressBarRef.get();
                    if(progressBar != null){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    DebugLogger.logInfo("WebViewDialogFragment","shouldOverrideUrlLoading() url:"+url);

                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String host = uri.getHost();

                    DebugLogger.logInfo("WebViewDialogFragment","  scheme : "+scheme);
                    DebugLogger.logInfo("WebViewDialogFragment","  host   : "+host);

                    // This exact custom URL is the page's way to close the dialog; it is treated
                    // like the back key and never loaded.
                    if("com.square-enix.grimmsnotes-a://back_to_grimms".equals(url)){

                        WebViewDialogFragment.this.stopLoading();

                        WebViewDialogFragment.this.hideAndDismiss();

                        Native.notifyWebViewResult(true,callbackId);

                        return true;
                    }
                    else if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)){
                        boolean found = isAllowedHost(host);

                        if(found == false){
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // If no app can handle the link, returning false lets the WebView
                                // load it itself.
                                return false;
                            }
                            WebViewDialogFragment.this.stopLoading();
                            return true;
                        }
                    }
                    // Other schemes and allowed hosts reach the default handling, which lets the
                    // WebView load the URL.
                    return super.shouldOverrideUrlLoading(view, url);
                }


                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String url) {

                    // From API 23 the request-based overload below handles errors, so this older
                    // one acts only below that level, keeping to one close, one notification and
                    // one alert per failure.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // このWebViewDialogFragmentは表示できない状態（URLが開けない）のなので閉じる
                        WebViewDialogFragment.this.hideAndDismiss();
                        //ネイティブ側でイベントハンドリングするため C++(Native.notifyWebViewResult())にコールバックを返す
                        Native.notifyWebViewResult(false, callbackId);

                        showErrorDialog(errorCode);
                    }
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view,WebResourceRequest request, WebResourceError error){
                    // An image, script or other part of the page that fails leaves the page open.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    // このWebViewDialogFragmentは表示できない状態（URLが開けない）のなので閉じる
                    WebViewDialogFragment.this.hideAndDismiss();
                    //ネイティブ側でイベントハンドリングするため C++(Native.notifyWebViewResult())にコールバックを返す
                    Native.notifyWebViewResult(false,callbackId);

                    // The platform error code is shown in the alert; ERROR_UNSUPPORTED_SCHEME gets
                    // its own message instead.
                    showErrorDialog(error.getErrorCode());
                }

                // Builds an alert on the host activity: ERROR_UNSUPPORTED_SCHEME gives a plain
                // "could not open the URL" message, any other code a network-error message ending
                // with the code, such as "エラーコード:404". OK only dismisses the alert.
                void showErrorDialog(int errorCode) {
                    // URLが開かれなかった場合の処理
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewDialogFragment.this._activity);
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    String messageStr;
                    if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                        alertDialog.setTitle("エラー");
                        messageStr = "URLを開けませんでした。";
                    }
                    else{
                        alertDialog.setTitle("通信エラー");
                        messageStr = String.format(Locale.getDefault(), "通信エラーが発生しました。\n通信環境を確認して下さい。\nエラーコード:%d", errorCode);
                    }
                    alertDialog.setMessage(messageStr);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    });
                    alertDialog.show();
                }

            });
        }
        // If no ImageButton was found, buttonRef is still null; the NullPointerException is caught
        // and printed so the dialog is still returned without a close button handler.
        try {
            ImageButton button = this.buttonRef.get();
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        WebViewDialogFragment.this.stopLoading();

                        WebViewDialogFragment.this.hideAndDismiss();

                        // The close button reports true, like the back key and the back URL.
                        Native.notifyWebViewResult(true, callbackId);

                    }
                });
            }
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onDetach() {
        DebugLogger.logDebug("WebViewDialogFragment","onDetach");
        super.onDetach();
        // Dropping the activity here stops the fragment from holding it after it detaches.
        this._activity = null;
    }
}
