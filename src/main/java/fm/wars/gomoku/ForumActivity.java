/*
 * Shows the forum web app in a WebView, passing the user ID, token, locale and OS in the query
 * string, with a banner ad below. When the page asks for a file, the image chooser is started, and
 * onActivityResult returns the pick to the WebView's stored callback. Content URIs listed in the
 * "MyINI" preferences are loaded in onCreate and deleted through the content resolver in
 * onDestroy.
 */
package fm.wars.gomoku;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ForumActivity extends AppCompatActivity {

    WebView webView;
    AdView adView;

    /**
     * The WebView's pending chooser callback; at most one is kept at a time, and each must receive
     * exactly one value.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Cleared each time the chooser opens; onActivityResult uses it as a fallback when the result
     * has no data URI.
     */
    private String pendingUri;

    private ArrayList<Uri> savedUris = new ArrayList<Uri>();

    private void setupWebView(String url) {
        webView = this.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // The chooser opens even if the permission request is still pending, because
            // ensurePermission's result is not checked.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                ensurePermission(ForumActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, 1000);

                // An unanswered earlier callback is answered with null first, since the WebView
                // does not open another chooser while one is outstanding.
                if (ForumActivity.this.filePathCallback != null) {
                    ForumActivity.this.filePathCallback.onReceiveValue(null);
                }

                ForumActivity.this.filePathCallback = filePathCallback;
                ForumActivity.this.pendingUri = null;

                // Set up the intent to get an existing image
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "選択");

                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(chooserIntent, 1);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps followed links inside this WebView, loaded once, by this call.
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadUrl(url);
    }

    private void setupAdView() {
        adView = (AdView) findViewById(R.id.adView);
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        // Sizes the ad view to the smart-banner height in pixels for this screen.
        params.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(params);

        AdHelper admobHelper = new AdHelper(this);
        // An ad is requested only when AdHelper reports that ads are enabled.
        if (admobHelper.isAdEnabled())
            adView.loadAd(admobHelper.buildRequest());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (this.filePathCallback != null) {
                Uri[] result = null;
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the data URI is used, then pendingUri, then null; a cancel
                    // always delivers null.
                    result = data == null ?
                            (pendingUri != null ? new Uri[]{Uri.parse(pendingUri)} : null) :
                            (data.getDataString() != null ? new Uri[]{Uri.parse(data.getDataString())} :
                            (pendingUri != null ? new Uri[]{Uri.parse(pendingUri)} : null));
                }

                filePathCallback.onReceiveValue(result);
                // Clearing the callback lets the next file request start fresh.
                filePathCallback = null;

                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum);

        Intent intent = getIntent();
        // test == 1 sends empty credentials and test == 2 fixed test credentials; otherwise the
        // logged-in account's are used, or empty ones if nobody is logged in.
        int test = intent.getIntExtra("test", 0);

        String userId = "";
        String token = "";

        if (test == 1 || test == 2)
        {
            if (test == 2)
            {
                userId = "520";
                token = "YOUR_TEST_TOKEN";
            }
        }
        else if (Account.getInstance().isLoggedIn())
        {
            userId = Account.getInstance().userId;
            token = Account.getInstance().token;
        }

        String locale = getString(R.string.locale);
        String url = String.format("%s/#/forums/%s/threads?userId=%s&token=%s&locale=%s&os=%s", "https://forum.example", "renju", userId, token, locale, "android");
        setupWebView(url);
        setupAdView();

        SharedPreferences prefs = getSharedPreferences("MyINI", MODE_PRIVATE);
        prefs.edit();

        // URIs are stored under the keys "uri0" to "uri{count-1}"; an entry that fails to parse is
        // logged and skipped.
        int count = prefs.getInt("count", 0);

        for (int i = 0; i < count; i++) {
            try {
                String uriString = prefs.getString("uri" + i, "");
                savedUris.add(Uri.parse(uriString));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Uri uri : savedUris) {
            try {
                // A failed delete is ignored so that the remaining URIs are still tried.
                getContentResolver().delete(uri, null, null);
            }
            catch(Exception e){
            }
        }

        super.onDestroy();
    }

    /**
     * Returns true only if the permission is already granted; otherwise it asks, and the answer
     * arrives later through onRequestPermissionsResult with requestCode.
     */
    public boolean ensurePermission(Activity activity, String permission, int requestCode) {

        //パーミッションが許可されているならtrue
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // パーミッションを要求
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        }

        return true;
    }
}
