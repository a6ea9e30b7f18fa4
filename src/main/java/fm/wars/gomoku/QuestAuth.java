/*
 * Shows a web page for quest sign-in in a WebView and turns its sign-in callback into a local
 * session. The start URL carries locale, game type and OS, plus the current user id and token when
 * already logged in. The page calls authenticated on the JsBridge exposed as "webViewBridge". The
 * bridge moves to the main thread, checks that the WebView still shows an https page on the quest
 * host, stores the returned user id, name and token in Account and in the saved session, then
 * opens MainActivity.
 */
package fm.wars.gomoku;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class QuestAuth extends AppCompatActivity {
	private static final String QUEST_BASE_URL = "https://quest.example";

	final Context activityContext = this;
	WebView webView;

	private Gson gson;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quest_auth);

		gson = new Gson();

		String userId = Account.getInstance().userId;
		String token = Account.getInstance().token;
		String locale = getString(R.string.locale);
		String gtypeName = "renju";

		final String url = Account
				.getInstance()
				.isLoggedIn() ? String.format("%s/#/quest_auth?userId=%s&token=%s&locale=%s&gtype=%s&os=%s", QUEST_BASE_URL,
				userId, token, locale, gtypeName, "android") : String.format("%s/#/quest_auth?locale=%s&gtype=%s&os=%s",
				QUEST_BASE_URL, locale, gtypeName, "android");

		webView = (WebView)findViewById(R.id.webview);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setSupportMultipleWindows(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
		});

		// Loading the new URL here and returning true keeps every navigation inside this WebView
		// instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				view.loadUrl(urlNewString);
				return true;
			}
		});

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsBridge(), "webViewBridge");
		webView.loadUrl(url);

	}

	private boolean isQuestPage(String pageUrl) {
		// A null URL fails; the scheme must be exactly "https" and the host must equal the quest
		// host ignoring case, so an http page on that host fails.
		if (pageUrl == null) return false;
		Uri page = Uri.parse(pageUrl);
		String host = page.getHost();
		String questHost = Uri.parse(QUEST_BASE_URL).getHost();
		return "https".equals(page.getScheme()) && host != null && host.equalsIgnoreCase(questHost);
	}

	class JsBridge {

		@JavascriptInterface
			public void authenticated(final String json) {
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					if (webView == null || !isQuestPage(webView.getUrl())) return;
					// The JSON is read as a flat map; userId, name and token are taken from it,
					// and a missing key yields null.
					Map<String, String> data = gson.fromJson(json, HashMap.class);
					Intent intent = new Intent(activityContext, MainActivity.class);

					String user_id = data.get("userId");
					String user_name = data.get("name");
					String token = data.get("token");
					Account.getInstance().setUser(user_id, user_name, token, true);
					MainActivity.saveSession(activityContext, user_id, user_name, token);

					startActivity(intent);
				}
			});
		}
	}
}
