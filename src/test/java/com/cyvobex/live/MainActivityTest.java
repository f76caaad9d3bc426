/*
 * Robolectric tests that drive MainActivity through its lifecycle and through the WebViewClient
 * and WebChromeClient it installs, then check the views, window flags and WebView state that
 * result. Each test starts with launch(), which creates and resumes the activity, and then reads
 * views by id. Some tests call the client callbacks directly, as the WebView would. Others change
 * connectivity or history on shadows first, so that a branch in the activity is taken. The
 * request, error and permission fakes at the bottom stand in for objects that only a real WebView
 * would supply.
 */
package com.cyvobex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String APP_URL = "https://nonton.stream.example";

	/**
	 * The controller is kept as well as the activity, so that tests can recreate, pause or destroy
	 * the same instance; after recreate the activity field must be read again.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void launch() {
		// setup() runs create, start and resume, so the page load and any offline check have
		// already happened when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private WebView webView() {
		return activity.findViewById(R.id.web_view);
	}

	private ShadowWebView shadowWebView() {
		return shadowOf(webView());
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void startShowsTheLayoutSetsUpTheWebViewAndLoadsTheSite() {
		// Robolectric reports this as the default user agent; the asserted value below is the same
		// string with the "; wv" token and "Version/4.0 " removed, so the activity must edit the
		// default rather than replace it.
		RoboWebSettings.setDefaultUserAgentOverride(
				"Mozilla/5.0 (Linux; Android 15; Pixel; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0 Mobile Safari/537.36");
		launch();

		assertTrue(activity.findViewById(R.id.root_container).isShown());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		WebSettings settings = webView().getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		// a secure page may not pull in plain-HTTP scripts or frames
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
		assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
				settings.getUserAgentString());
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertEquals(APP_URL, shadowWebView().getLastLoadedUrl());
		assertEquals(View.GONE, visibility(R.id.error_layout));
	}

	@Test
	public void offlineStartShowsTheErrorScreenAndRetryLoadsOnceTheNetworkIsBack() {
		// The original network is saved so it can be put back later; setting null makes the
		// activity see no active network at all.
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		launch();
		assertEquals(View.VISIBLE, visibility(R.id.error_layout));
		assertEquals(View.GONE, visibility(R.id.web_view));
		assertNull(shadowWebView().getLastLoadedUrl());

		// A retry while still offline must leave the error screen up and load nothing.
		activity.findViewById(R.id.btn_retry).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.error_layout));

		shadowOf(connectivity()).setActiveNetworkInfo(network);
		activity.findViewById(R.id.btn_retry).performClick();
		assertEquals(APP_URL, shadowWebView().getLastLoadedUrl());
		assertEquals(View.GONE, visibility(R.id.error_layout));
		assertEquals(View.VISIBLE, visibility(R.id.web_view));
	}

	@Test
	public void pullToRefreshLoadsTheSiteAgain() {
		launch();
		webView().loadUrl(APP_URL + "/watch/1");
		SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipe_refresh);
		// SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
		// read by reflection; this breaks if the library renames that field.
		SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipeRefresh, "mListener");

		listener.onRefresh();

		// The refresh loads the app's base URL, not the /watch/1 page that was current, so a
		// reload always returns to the start page.
		assertEquals(APP_URL, shadowWebView().getLastLoadedUrl());
	}

	@Test
	public void pageEventsDriveTheProgressBarAndTheErrorScreen() {
		launch();
		WebViewClient client = shadowWebView().getWebViewClient();
		WebChromeClient chrome = shadowWebView().getWebChromeClient();
		ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
		SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipe_refresh);
		// The error layout is forced visible first, so that onPageStarted hiding it can be
		// observed.
		activity.findViewById(R.id.error_layout).setVisibility(View.VISIBLE);

		client.onPageStarted(webView(), APP_URL, null);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		assertEquals(View.GONE, visibility(R.id.error_layout));

		// At 40 the bar shows that value; at 100 it is hidden even before onPageFinished arrives.
		chrome.onProgressChanged(webView(), 40);
		assertEquals(40, progressBar.getProgress());
		chrome.onProgressChanged(webView(), 100);
		assertEquals(View.GONE, progressBar.getVisibility());

		// Both indicators are set on by hand, so the test shows that onPageFinished clears them
		// whatever state came before.
		progressBar.setVisibility(View.VISIBLE);
		swipeRefresh.setRefreshing(true);
		client.onPageFinished(webView(), APP_URL);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertFalse(swipeRefresh.isRefreshing());

		// Returning false lets the WebView open another host itself instead of handing it to
		// another app.
		assertFalse(client.shouldOverrideUrlLoading(webView(), request("https://elsewhere.example/page", true)));
	}

	@Test
	public void onlyAFailedMainFrameShowsTheErrorScreenAndSslErrorsAreCancelled() {
		launch();
		WebViewClient client = shadowWebView().getWebViewClient();

		// A failed subresource such as an image must not replace the page with the error screen.
		client.onReceivedError(webView(), request(APP_URL + "/poster.jpg", false), error());
		assertEquals(View.GONE, visibility(R.id.error_layout));
		assertEquals(View.VISIBLE, visibility(R.id.web_view));

		client.onReceivedError(webView(), request(APP_URL, true), error());
		assertEquals(View.VISIBLE, visibility(R.id.error_layout));
		assertEquals(View.GONE, visibility(R.id.web_view));

		boolean[] cancelled = {false};
		// Only cancel() is overridden; the test passes if the handler cancels. A null SslError is
		// enough because the decision does not depend on it.
		client.onReceivedSslError(webView(), new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void permissionsAreGrantedOnlyToTheAppsOwnHosts() {
		launch();
		WebChromeClient chrome = shadowWebView().getWebChromeClient();

		// A subdomain of the app's host is granted exactly the array it asked for, which is
		// checked by identity.
		FakePermissionRequest subdomain = new FakePermissionRequest("https://cdn.stream.example/live");
		chrome.onPermissionRequest(subdomain);
		assertSame(subdomain.getResources(), subdomain.granted);

		// This host ends in "stream.example" but not on a dot boundary, so a plain suffix match
		// would wrongly grant it.
		FakePermissionRequest lookalike = new FakePermissionRequest("https://otherstream.example");
		chrome.onPermissionRequest(lookalike);
		assertTrue(lookalike.denied);
		assertNull(lookalike.granted);

		// A data: URI has no host and must be denied, not make the check fail.
		FakePermissionRequest hostless = new FakePermissionRequest("data:text/html,x");
		chrome.onPermissionRequest(hostless);
		assertTrue(hostless.denied);
	}

	@Test
	public void fullscreenViewFillsTheContainerAndASecondOneIsDismissed() {
		launch();
		WebChromeClient chrome = shadowWebView().getWebChromeClient();
		View video = new View(activity);
		// Each slot counts calls to the hide callback of one custom view.
		int[] hidden = {0, 0};

		chrome.onShowCustomView(video, () -> hidden[0]++);
		View container = activity.findViewById(R.id.fullscreen_container);
		assertSame(video.getParent(), container);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(View.GONE, visibility(R.id.swipe_refresh));
		// The whole system UI visibility value is compared, and on exit it must return to exactly
		// 0.
		assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());

		// While one view is fullscreen, a second is refused at once through its own callback, and
		// the first view stays attached.
		chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
		assertEquals(1, hidden[1]);
		assertSame(video.getParent(), container);

		chrome.onHideCustomView();
		// The second hide finds nothing shown, so the first callback still ran only once.
		chrome.onHideCustomView();
		assertEquals(1, hidden[0]);
		assertNull(video.getParent());
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(View.VISIBLE, visibility(R.id.swipe_refresh));
		assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
	}

	@Test
	public void backLeavesFullscreenFirstThenGoesBackInHistory() {
		launch();
		// Fullscreen is entered before history exists, so the first back press must be used up by
		// fullscreen alone.
		shadowWebView().getWebChromeClient().onShowCustomView(new View(activity), () -> { });
		shadowWebView().pushEntryToHistory(APP_URL);
		shadowWebView().pushEntryToHistory(APP_URL + "/watch/1");

		activity.onBackPressed();
		assertEquals(View.GONE, visibility(R.id.fullscreen_container));
		// Leaving fullscreen must not also navigate back.
		assertEquals(0, shadowWebView().getGoBackInvocations());

		activity.onBackPressed();
		assertEquals(1, shadowWebView().getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backAtTheFirstPageExitsOnlyOnASecondPressWithinTwoSeconds() throws InterruptedException {
		launch();

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// the activity reads the wall clock
		Thread.sleep(2100);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		// This press falls within two seconds of the one before, so the activity finishes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreationRestoresTheSavedHistoryInsteadOfAFreshLoad() {
		launch();
		WebView first = webView();
		// The pushed entry only reaches the new WebView if the activity saves and restores WebView
		// state across recreation.
		shadowWebView().pushEntryToHistory(APP_URL + "/watch/1");

		controller.recreate();
		activity = controller.get();

		assertNotSame(first, webView());
		// a fresh load would show APP_URL
		assertEquals(APP_URL + "/watch/1", webView().getUrl());
	}

	@Test
	public void pauseResumeAndDestroyReachTheWebView() {
		launch();
		ShadowWebView shadow = shadowWebView();

		// Each lifecycle step is checked on the shadow captured before, since it belongs to the
		// WebView that the activity must forward calls to.
		controller.pause();
		assertTrue(shadow.wasOnPauseCalled());
		controller.resume();
		assertTrue(shadow.wasOnResumeCalled());
		controller.pause().stop().destroy();
		assertTrue(shadow.wasDestroyCalled());
	}

	/**
	 * Builds a GET request with a gesture and no redirect; only the URL and the main-frame flag
	 * change between tests.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return mainFrame;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return true;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return null;
			}
		};
	}

	/**
	 * A fixed host-lookup failure; the tests check only where the error screen appears, not its
	 * text.
	 */
	private static WebResourceError error() {
		return new WebResourceError() {
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
	}

	/** A page's request as the WebView hands it to onPermissionRequest. */
	private static class FakePermissionRequest extends PermissionRequest {
		private final Uri origin;
		/**
		 * Camera and microphone are asked for together, and getResources returns this same array
		 * each time, so a grant can be checked by identity.
		 */
		private final String[] resources = {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
		/**
		 * Stays null unless grant() is called, so a null here means nothing was granted.
		 */
		String[] granted;
		boolean denied;

		FakePermissionRequest(String origin) {
			this.origin = Uri.parse(origin);
		}

		public Uri getOrigin() {
			return origin;
		}

		public String[] getResources() {
			return resources;
		}

		public void grant(String[] resources) {
			granted = resources;
		}

		public void deny() {
			denied = true;
		}
	}
}
