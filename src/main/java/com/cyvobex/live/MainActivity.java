/*
 * Hosts one web app in a WebView, with pull-to-refresh, a progress bar, an offline error screen
 * and fullscreen video. onCreate binds the views and configures the WebView through setupWebView,
 * then either restores saved WebView state or calls loadAppUrl, which checks connectivity and
 * shows the page or the error layout. The WebViewClient and WebChromeClient callbacks share and
 * toggle progressBar, errorLayout, swipeRefresh and fullscreenContainer. customView and
 * customViewCallback carry the fullscreen state from onShowCustomView to onHideCustomView, and
 * onBackPressed leaves fullscreen first, then walks WebView history, then needs a second press
 * within two seconds to exit.
 */
package com.cyvobex.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
	/**
	 * Start page that loadAppUrl loads on a fresh start, on retry and on pull-to-refresh.
	 */
	private static final String APP_URL = "https://nonton.stream.example";
	private static final String TAG = "VisionPlayer";
	/**
	 * Non-null only while a page's fullscreen view is attached to fullscreenContainer;
	 * onShowCustomView, onHideCustomView and onBackPressed all test it as the fullscreen flag.
	 */
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Kept in a field so onBackPressed can call its onHideCustomView directly to leave fullscreen.
	 */
	private WebChromeClient webChromeClient;
	private View errorLayout;
	private FrameLayout fullscreenContainer;
	private ProgressBar progressBar;
	private SwipeRefreshLayout swipeRefresh;
	private WebView webView;
	/**
	 * Time in milliseconds of the last back press that showed the exit prompt; starting at zero,
	 * the first press at the history root can only show the prompt.
	 */
	private long backPressedTime = 0;

	@Override // androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep the screen on while the activity is visible
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// setContentView has to run before the findViewById calls below, or they would find no
		// views.
		setContentView(R.layout.activity_main);
		this.webView = findViewById(R.id.web_view);
		this.swipeRefresh = findViewById(R.id.swipe_refresh);
		this.progressBar = findViewById(R.id.progress_bar);
		this.errorLayout = findViewById(R.id.error_layout);
		this.fullscreenContainer = findViewById(R.id.fullscreen_container);
		// Retry and pull-to-refresh both load the start page again rather than reloading the
		// current page.
		findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public final void onClick(View view) {
				MainActivity.this.loadAppUrl();
			}
		});
		this.swipeRefresh.setColorSchemeResources(R.color.primary_indigo, R.color.accent_cyan);
		this.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.dark_bg);
		this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
			public final void onRefresh() {
				MainActivity.this.loadAppUrl();
			}
		});
		// Settings and clients are applied before restoreState or loadUrl so they cover the first
		// load.
		setupWebView();
		// On recreation the saved back/forward list from onSaveInstanceState is restored instead
		// of loading the start page again.
		if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			loadAppUrl();
		}
	}

	private void setupWebView() {
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Lets media start without a tap, so video can play on its own.
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Cached content is used while valid, otherwise the network.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// As in a modern browser, a secure page loads no plain-HTTP scripts or frames.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// The page is laid out at its own viewport width and zoomed out to fit the screen; user
		// zoom and its controls are off.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setDisplayZoomControls(false);
		String userAgent = webSettings.getUserAgentString();
		if (userAgent != null) {
			// strip the WebView markers so the page sees a regular browser
			userAgent = userAgent.replace("; wv)", ")");
			// The regex also removes a Version/ token made of digits and dots together with the
			// whitespace after it, so the following token moves up in its place.
			webSettings.setUserAgentString(userAgent.replaceAll("Version/[0-9.]+\\s*", ""));
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// This call exists only from Lollipop on; it lets frames from other hosts keep their
			// cookies in this WebView.
			cookieManager.setAcceptThirdPartyCookies(this.webView, true);
		}
		this.webView.setWebViewClient(new WebViewClient() {
			@Override // android.webkit.WebViewClient
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (url.contains("stream.example") || url.contains("203.0.113.10")) {
					return false;
				}
				return false;
			}

			@Override // android.webkit.WebViewClient
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A new page start also hides an earlier error screen.
				MainActivity.this.progressBar.setVisibility(View.VISIBLE);
				MainActivity.this.errorLayout.setVisibility(View.GONE);
			}

			@Override // android.webkit.WebViewClient
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Ends a pull-to-refresh spinner and writes cookies to persistent storage after
				// each finished page.
				MainActivity.this.progressBar.setVisibility(View.GONE);
				MainActivity.this.swipeRefresh.setRefreshing(false);
				CookieManager.getInstance().flush();
			}

			@Override // android.webkit.WebViewClient
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Only a failed main document shows the error screen; a failed image, script or
				// subframe leaves the page visible.
				if (request.isForMainFrame()) {
					MainActivity.this.showErrorLayout();
				}
			}

			@Override // android.webkit.WebViewClient
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error refuses the load of that resource.
				handler.cancel();
			}
		});
		this.webChromeClient = new WebChromeClient() {
			@Override // android.webkit.WebChromeClient
			public void onPermissionRequest(final PermissionRequest request) {
				// The grant or deny is posted with runOnUiThread, which runs it at once when
				// already on the UI thread.
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override // java.lang.Runnable
					public void run() {
						Log.d(MainActivity.TAG, "Menerima permintaan izin WebChromeClient: " + Arrays.toString(request.getResources()));
						// Pages from the app's own host receive every resource they asked for;
						// requests from any other origin are denied.
						if (MainActivity.isAppOrigin(request.getOrigin())) {
							request.grant(request.getResources());
						} else {
							request.deny();
						}
					}
				});
			}

			@Override // android.webkit.WebChromeClient
			public void onPermissionRequestCanceled(PermissionRequest request) {
				super.onPermissionRequestCanceled(request);
			}

			@Override // android.webkit.WebChromeClient
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d("VisionPlayer_Console", consoleMessage.message() + " [" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "]");
				// Returning true reports the message as handled after copying its text, source and
				// line to the log.
				return true;
			}

			@Override // android.webkit.WebChromeClient
			public void onProgressChanged(WebView view, int newProgress) {
				// Below 100 the bar shows the percentage; at 100 it hides, as onPageFinished also
				// does.
				if (newProgress < 100) {
					MainActivity.this.progressBar.setVisibility(View.VISIBLE);
					MainActivity.this.progressBar.setProgress(newProgress);
				} else {
					MainActivity.this.progressBar.setVisibility(View.GONE);
				}
			}

			@Override // android.webkit.WebChromeClient
			public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
				// Only one fullscreen view at a time: a second request is released at once through
				// its own callback and the first view stays.
				if (MainActivity.this.customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				MainActivity.this.customView = view;
				MainActivity.this.customViewCallback = callback;
				// Hides the page area, fills fullscreenContainer with the video view, then hides
				// the system bars.
				MainActivity.this.swipeRefresh.setVisibility(View.GONE);
				MainActivity.this.fullscreenContainer.setVisibility(View.VISIBLE);
				MainActivity.this.fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				MainActivity.this.hideSystemUI();
			}

			@Override // android.webkit.WebChromeClient
			public void onHideCustomView() {
				// Does nothing when not in fullscreen, so a second call, from WebView or from
				// onBackPressed, is harmless.
				if (MainActivity.this.customView == null) {
					return;
				}
				MainActivity.this.fullscreenContainer.removeView(MainActivity.this.customView);
				MainActivity.this.fullscreenContainer.setVisibility(View.GONE);
				MainActivity.this.swipeRefresh.setVisibility(View.VISIBLE);
				// Tells WebView the custom view is gone; the fields are cleared after this so a
				// later onShowCustomView is accepted again.
				if (MainActivity.this.customViewCallback != null) {
					MainActivity.this.customViewCallback.onCustomViewHidden();
				}
				MainActivity.this.customView = null;
				MainActivity.this.customViewCallback = null;
				MainActivity.this.showSystemUI();
			}
		};
		this.webView.setWebChromeClient(this.webChromeClient);
	}

	/**
	 * Lowercases the host with a fixed locale, then accepts the exact app host, any subdomain of
	 * it, or the fixed IP. A null origin or a URI with no host gives false. A host that merely
	 * ends with the name without a dot before it fails both the exact and the suffix check.
	 */
	private static boolean isAppOrigin(Uri origin) {
		String host = origin != null ? origin.getHost() : null;
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(java.util.Locale.ROOT);
		return host.equals("stream.example") || host.endsWith(".stream.example") || host.equals("203.0.113.10");
	}

	/**
	 * Offline, the error screen shows without touching the WebView; online, it undoes
	 * showErrorLayout by hiding the error screen and showing the WebView before loading.
	 */
	private void loadAppUrl() {
		if (!isNetworkAvailable()) {
			showErrorLayout();
		} else {
			this.errorLayout.setVisibility(View.GONE);
			this.webView.setVisibility(View.VISIBLE);
			this.webView.loadUrl(APP_URL);
		}
	}

	/**
	 * Clears both loading indicators as well, so nothing keeps spinning behind the error screen.
	 */
	private void showErrorLayout() {
		this.progressBar.setVisibility(View.GONE);
		this.swipeRefresh.setRefreshing(false);
		this.webView.setVisibility(View.GONE);
		this.errorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks only that the active network reports connected; a failed load on such a network is
	 * then left to onReceivedError.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	// immersive fullscreen: hide navigation and status bars
	private void hideSystemUI() {
		// Sticky immersive mode: a swipe shows the bars for a while, then they hide again; the
		// LAYOUT flags keep the content laid out as if the bars were gone.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	private void showSystemUI() {
		// Clears every flag set by hideSystemUI.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	@Override // androidx.activity.ComponentActivity, android.app.Activity
	public void onBackPressed() {
		// Back first leaves fullscreen, then goes back in WebView history, and only at the history
		// root considers exiting.
		if (this.customView != null) {
			this.webChromeClient.onHideCustomView();
		} else if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else if (this.backPressedTime + 2000 > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT).show();
			this.backPressedTime = System.currentTimeMillis();
		}
	}

	@Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, android.app.Activity
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward list in the same bundle that onCreate later passes to
		// restoreState.
		this.webView.saveState(outState);
	}

	@Override // androidx.fragment.app.FragmentActivity, android.app.Activity
	protected void onResume() {
		super.onResume();
		if (this.webView != null) {
			// Forwards the activity's resume and pause to the WebView so it resumes and pauses its
			// own extra processing with the activity.
			this.webView.onResume();
		}
	}

	@Override // androidx.fragment.app.FragmentActivity, android.app.Activity
	protected void onPause() {
		super.onPause();
		if (this.webView != null) {
			this.webView.onPause();
		}
	}

	@Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, android.app.Activity
	protected void onDestroy() {
		if (this.webView != null) {
			// Destroyed before super.onDestroy; the WebView must not be used after this.
			this.webView.destroy();
		}
		super.onDestroy();
	}
}
