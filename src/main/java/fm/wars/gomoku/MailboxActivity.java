/*
 * Opens the user's mailbox page in an embedded WebView with JavaScript enabled. When the shared
 * Account is logged in, its user id and token go into the page address along with the game type,
 * platform and locale; otherwise both are sent as empty strings. Setting a plain WebViewClient
 * keeps link navigation inside this view.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MailboxActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailbox);
        String userId = "";
        String token = "";
        if (Account.getInstance().isLoggedIn()) {
            userId = Account.getInstance().userId;
            token = Account.getInstance().token;
        }
        String url = String.format("%s/#/user_mailbox_index?userId=%s&token=%s&gtype=%s&os=%s&locale=%s",
                "http://mailbox.example", userId, token, "renju", "android", getString(R.string.locale));
        webView = (WebView)(findViewById(R.id.webview));
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
