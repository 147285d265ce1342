/*
 * Hosts one WebView page and routes its links, errors and permission prompts. It loads one of
 * three sources: an asset page named in the launch intent, saved WebView state, or a URL from a
 * string resource. ChromeClient answers geolocation prompts through the runtime-permission flow.
 * It parks the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult or
 * the rationale dialog answers it. PageClient drives the refresh spinner, replaces a failed main
 * page with about:blank plus a retry dialog, and sends each navigation through handleUrl, which
 * starts another app by scheme or lets the WebView load it. Lifecycle callbacks forward pause and
 * resume to the WebView and cookie syncing, and save its state.
 */
package com.mivorio.dev455392.app1050208;

import android.app.AlertDialog;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage948543 extends MivorioActivity {

    /**
     * onRequestPermissionsResult matches on this code to tell location results apart from requests
     * it passes to the superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSION_RESULT_CODE = 1;
    /**
     * Both permissions are requested together. The prompt handler needs both granted, and
     * onRequestPermissionsResult allows only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with this activity and a fixed key.
     */
    private static ParentReachabilityChecker reachabilityChecker = new ParentReachabilityChecker();

    /**
     * Not private so the inner clients can reach it. onRenderProcessGone sets it to null after
     * destroying it, which is why later uses check for null.
     */
    WebView webView;

    int pageIndex = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that, so each
     * use checks it first.
     */
    MenuItem refreshItem;
    /**
     * The last URL that started loading, other than about:blank. showRetryDialog compares failures
     * against it, and the refresh menu item reloads it.
     */
    private String currentUrl;
    private int lastStatus = -1;
    /**
     * True only between onResume and onPause; the retry dialog is shown only while it is set.
     */
    private boolean pageResumed;
    /**
     * Selects the generic branch of handleUrl. When true, links that
     * UriChecks.shouldLoadInternally rejects go to an outside app. When false, the WebView loads
     * links itself and sms/smsto links are sent through openIntent. Nothing in this class
     * reassigns it.
     */
    private boolean openExternally = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner for a load that began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Left false here, so onCreate does not enable WebView geolocation and the prompt handler
     * denies every request without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all zoom-related settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the pending geolocation answer; a new prompt that arrives before the answer replaces
     * both this and geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. It
     * does nothing when webView is null or the method is missing, inaccessible or throws.
     */
    private void invokeWebViewMethod (String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Not available on this device.
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh button for a progress layout; onPageFinished undoes this by clearing the
     * action view.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null)
            refreshItem.setActionView(R.layout.refresh_progress);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Supplies the WebView with answers to storage-quota and geolocation requests.
     */
    private class ChromeClient extends WebChromeClient {

        /*
         * Handler for increasing the database quota on demand.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, leaving room to grow; an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /*
         * The location permission request process:
         *
         * 1. If both location permissions have already been granted, the callback is invoked
         * with "true".
         * 2. Otherwise the callback and origin are saved and the permissions are requested,
         * after a rationale dialog when the system asks for one.
         * 3. onRequestPermissionsResult() invokes the saved callback with the result. Declining
         * or cancelling the rationale dialog invokes it with "false".
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the else branch denies at once. The third argument false
            // means WebView does not remember the decision, so the next prompt asks again.
            if (geolocationEnabled) {
                // Check both permissions and request them if either is missing
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage948543.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage948543.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Somebody already said yes
                    callback.invoke(origin, true, false);
                } else {
                    // Save the origin and the callback in case the request succeeds
                    geoCallback = callback;
                    // Saved so the dialog buttons or onRequestPermissionsResult can answer the
                    // WebView later, after this method has returned.
                    geoOrigin = origin;

                    // Only display the dialog when the system asks for a rationale
                    boolean showDialog =
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage948543.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage948543.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    // The rationale check is false on a first request and after the user chose not
                    // to be asked again, so in those cases the system request runs directly.
                    if (!showDialog) {
                        // Request the permissions; will call onRequestPermissionsResult()
                        ActivityCompat.requestPermissions(Custompage948543.this, locationPermissions, REQUEST_LOCATION_PERMISSION_RESULT_CODE);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        // A single listener serves both buttons and tells them apart by the which
                        // argument.
                        DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permissions
                                        ActivityCompat.requestPermissions(Custompage948543.this, locationPermissions, REQUEST_LOCATION_PERMISSION_RESULT_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Bail
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage948543.this);
                        // The cancel listener also denies, so leaving the dialog by back or an
                        // outside tap still answers the WebView.
                        builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, positiveHandler)
                            .setNegativeButton(android.R.string.cancel, positiveHandler)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel (DialogInterface dialogInterface) {
                                    // Bail
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            })
                            .create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the spinner and cookie sync, and decides for each navigation whether
     * the WebView or another app handles it.
     */
    private class PageClient extends WebViewClient {
        /**
         * The URL most recently processed by handleUrl or its helpers. The about:blank branch
         * re-processes or reloads it.
         */
        private String lastUrl = ""; // last we processed

        /**
         * Reacts only when the failing URL equals currentUrl, so failures of other URLs leave the
         * page alone. It then blanks the page and offers a retry if the activity is resumed and
         * not finishing.
         */
        private void showRetryDialog (final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Toss whatever content we have.
                view.loadUrl("about:blank");
                if (pageResumed && !isFinishing()) {
                    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still names the failed page, because onPageStarted
                                // skips about:blank, so Retry reloads the real page.
                                view.loadUrl(currentUrl);
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage948543.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", retryListener);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onLoadResource (WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the load done, restores the refresh button and flushes cookies to storage.
            loading = false;
            if (refreshItem != null)
                refreshItem.setActionView(null);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history after the blank error page leaves onKeyDown no WebView entry to
                // step back to, so Back falls through to the activity.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // "about:blank" is loaded after a failed page, so it never becomes
            // the "current" page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // The spinner appears here only if the menu item already exists; otherwise
            // onCreateOptionsMenu applies it.
            refreshMenuIcon();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            // Legacy callback for main-page failures; both error variants funnel into
            // showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            // This variant also fires for subresources; the currentUrl comparison in
            // showRetryDialog ignores those whose URL differs.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the WebView whose renderer died. Returning true tells the system
            // the app dealt with it, so the process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // Passes through unchanged, so the WebView fetches every resource normally.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // Both override variants end in handleUrl: true means the app took the navigation,
            // false lets the WebView load it.
            return handleUrl(view, request.getUrl());
        }

        // Deprecated in API 24; used in previous API versions.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed, so nothing loads.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }

        /**
         * Records lastUrl before trying, so it is updated even when the launch fails. Any
         * exception from building or starting the intent becomes a toast and a false return.
         */
        private boolean openIntent (Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent sendIntent = IntentLauncher.createIntent(uri, scheme);
                startActivity(sendIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Checks run in a fixed order: external app link, tel, sms (only when openExternally is
         * false), mailto, geo, market, vnd.youtube, then the generic branch. Scheme matches
         * therefore never reach the browser logic.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // Links of this kind are consumed even when no app opens them; the user only sees a
            // toast.
            if (UriChecks.isExternalAppLink(uri)) {
                if (!IntentLauncher.tryOpenUri(Custompage948543.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Handle 3rd party schemes internally
            if ("tel".equals(scheme)) {
                // The number is normalized and rewritten, then given to ACTION_DIAL, which opens
                // the dialer prefilled rather than placing the call.
                Uri dialUri = UriIntents.rewrite(UriChecks.normalizeTel(uri), 5432);
                startActionOrToast(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }

            // sms and smsto links are taken here only when links stay in the WebView; otherwise
            // they fall to the generic external branch.
            if (!openExternally) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    Uri smsUri = UriIntents.rewrite(uri, 5432);
                    openIntent(smsUri, scheme);
                    return true;
                }
            }

            // Each scheme branch rewrites the URI with UriIntents.rewrite and its own constant,
            // then starts an activity with a scheme-specific failure message. Returning true,
            // whether or not an app opened it, keeps the WebView from loading a non-web scheme.
            if ("mailto".equals(scheme)) {
                Uri mailUri = UriIntents.rewrite(uri, 5418);
                startActionOrToast(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri geoUri = UriIntents.rewrite(uri, 5418);
                startActionOrToast(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = UriIntents.rewrite(uri, 5432);
                startActionOrToast(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriIntents.rewrite(uri, 5383);
                startActionOrToast(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Try to open in external browser
            if (openExternally) {
                // Declared outside the try so the catch can tell whether encoding finished before
                // the failure.
                Uri intentUri = null;
                try {
                    // Links that UriChecks.shouldLoadInternally accepts stay in the WebView;
                    // everything else is encoded and handed to IntentLauncher.openUrl.
                    if (UriChecks.shouldLoadInternally(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = UriIntents.encode(uri);
                    String encodedUrl = intentUri.toString();
                    try {
                        // A missing handler is caught here, so that case still records encodedUrl
                        // and returns true.
                        IntentLauncher.openUrl(view.getContext(), encodedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = encodedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriChecks.shouldLoadInternally(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri.toString();
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached after the first or third toast, so the failed link is still consumed
                // rather than loaded.
                lastUrl = url;
                return true;
            } else {
                // This exact asset path loads in the WebView without touching lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // In internal mode a blank page follows a failure or a handed-off link. If
                // lastUrl's scheme is among those listed, it is processed again; otherwise lastUrl
                // is reloaded.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean handled = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                            handled = true;
                    }
                    if (handled) {
                        // Re-process the URL
                        handleUrl(view, lastUri);
                        return true;
                    } else{
                        // Blank page; should only happen after a URL failure
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Any other URL is recorded and loaded by the WebView.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records lastUrl before the attempt. Any exception shows the given message unless the
         * resource id is 0, and callers ignore the return value.
         */
        private boolean startActionOrToast (String action, Uri uri, int stringResId) {
            lastUrl = uri.toString();
            try {
                Intent actionIntent = new Intent(action, uri);
                startActivity(actionIntent);
                return true;
            } catch (Exception e) {
                if (stringResId != 0) {
                    Toast.makeText(getApplicationContext(), stringResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title reuses the same string resource as the toolbar title.
        return getString(R.string.Custompage948543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from an array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Adds nothing; WebView back navigation is handled in onKeyDown, which sees the Back key
        // before this is reached.
        super.onBackPressed();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks an unset index, so the id is looked up only once per instance.
        if (pageIndex == -1) {
            // ActivityIds.getIndex is consulted with this activity to fill the index.
            pageIndex = ActivityIds.getIndex(this);
        }

        setToolbarTitle(R.string.Custompage948543_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl, so the first page already gets their
        // callbacks.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; a package a.b gives /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/"
                + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled (true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed content uses compatibility mode and this WebView
            // accepts third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Applies to every API level above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden regardless.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        /**
         * Add download handling
         */
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to an app that views its MIME type; if none exists, the
                // URL is opened through IntentLauncher.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No handler for this type; fall back to opening the URL.
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent incoming = getIntent();
        if (incoming != null) {
            // The extra may be absent, giving null; the check below treats null and empty alike.
            url = incoming.getStringExtra("com.mivorio.dev455392.app1050208.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Custompage948543" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage948543_webview_content));
        }

        // The content ad is loaded here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is cached for the page callbacks; if a load is already running, the spinner is
        // applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            refreshMenuIcon();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null after a renderer crash, so destroy runs only on a live WebView.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the BACK key and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl rather than reload matters after a failure, when the
                    // WebView shows about:blank but currentUrl still holds the real page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView by reflection and stops cookie syncing while the activity is hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        pageResumed = false;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        // Handles only this activity's location code while a prompt is pending; anything else goes
        // to the superclass.
        if ((requestCode == REQUEST_LOCATION_PERMISSION_RESULT_CODE) &&
            (geoCallback != null) && (geoOrigin != null)) {
            // Assume the user has said yes
            boolean yes = true;
            // Each result must be granted: {GRANTED, DENIED} yields false. An empty array, which
            // arrives when the request is interrupted, also yields false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        yes = false;
                        break;
                    }
                }
            } else {
                // No results means the request was not granted
                yes = false;
            }
            geoCallback.invoke(geoOrigin, yes, false);
            // Cleared after answering, so a late duplicate result falls through to the superclass.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView is resumed, cookie syncing restarts, and the retry dialog
        // may show again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        pageResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saved history is restored in onCreate only when the intent names no page.
            webView.saveState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Every view lookup in onCreate relies on this layout.
        setContentView(R.layout.webview_main);
    }
}
