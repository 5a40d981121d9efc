/*
 * Connects the web app running in the WebView with the native activity. The page calls native.exec
 * with a JSON event string. handleJsEvent parses it and dispatches on its "type" to handlers for
 * ads, billing, screen orientation, stored language and external links. Results go back to the
 * page through runScript, which posts "javascript:" calls to widget functions taking (error,
 * result) onto the WebView's thread. configureWebView must run before loadStartUrl so the "native"
 * object and the file chooser hook exist. An app_loaded event starts a chain: the FCM token, then
 * the server setup and login script, then login_callback, then the ad params fetch. fileCallback
 * holds the one pending file chooser request between openFileChooser and onActivityResult.
 */
package com.dorrolix.sniper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;
import com.dorrolix.sniper.ad.EAdAvailability;
import com.dorrolix.sniper.ad.EAdCallbackResult;
import com.dorrolix.sniper.ad.EAdType;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainWebViewAdapter {
    private static final Logger logger = Logger.getLogger(MainWebViewAdapter.class.getName());
    /**
     * onActivityResult matches this code to recognise the file picker's result and ignores every
     * other request code.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 201;
    /**
     * Page-side functions that the billing results are passed to as (error, payload), where one of
     * the two is always null.
     */
    private static final String BILLING_SUBSCRIBE_CALLBACK = "widget.billingHandleSubscribeResponse";
    private static final String BILLING_PRICES_UPDATE_CALLBACK = "widget.billingUpdatePrices";
    private static final String BILLING_RESTORE_CALLBACK = "widget.billingHandleRestore";
    /**
     * The WebView callback for the open file chooser. Only one is kept at a time, and null means
     * no chooser is pending.
     */
    ValueCallback fileCallback = null;
    MainActivity activity;
    WebView webView;

    MainWebViewAdapter(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private void revealWebView() {
        activity.showWebView();
    }

    /**
     * A "javascript:" URL runs the script in the currently loaded page. It must run on the
     * WebView's thread, which is why other code goes through runScript.
     */
    private void executeJs(String script) {
        webView.loadUrl("javascript:" + script);
    }

    /**
     * Called from the JS interface method, which WebView runs on a background thread rather than
     * the UI thread. A missing "data" becomes an empty object. A missing "type", or a required key
     * a handler reads with getString, throws JSONException, which is logged here, so a malformed
     * event is dropped and the page gets no reply.
     */
    private void handleJsEvent(String eventJson) {
        try {
            JSONObject event = new JSONObject(eventJson);
            JSONObject data;
            if (event.has("data")) {
                data = event.getJSONObject("data");
            } else {
                data = new JSONObject();
            }

            switch (event.getString("type")) {
                case "app_loaded":
                    requestFcmToken();
                    break;
                case "set_language":
                    setLanguage(data);
                    break;
                case "login_callback":
                    handleLoginCallback(data);
                    break;
                case "track_event":
                    trackEvent(data);
                    break;
                case "show_market":
                    openMarket();
                    break;
                case "billing_handleAnswer":
                    handleBillingAnswer(data);
                    break;
                case "orientation_unlock":
                    unlockOrientation();
                    break;
                case "orientation_lock":
                    lockOrientation();
                    break;
                case "url_openExternally":
                    openUrl(data);
                    break;
                case "ad_hide":
                    activity.adManager.setAvailability(EAdAvailability.DENIED);
                    break;
                // Both video events preload first. Only "ad_video" goes on to show the ad once it
                // has loaded.
                case "ad_video_preload":
                    preloadVideoAd();
                    break;
                case "ad_video":
                    showVideoAd();
                    break;
                case "billing.get_prices":
                    requestBillingPrices();
                    break;
                case "billing.restore_subscription":
                    restoreSubscription();
                    break;
                case "billing.subscribe":
                    subscribe(data);
                    break;
                default:
                    logger.severe("Unknown JSEvent type: " + event.getString("type"));
                    break;
            }
        } catch (JSONException exc) {
            logger.log(Level.SEVERE, "Can't parse JSEvent: '" + eventJson + "'", exc);
        }
    }

    /**
     * After loading, onVideoPreloaded reports failures but never shows the ad.
     */
    private void preloadVideoAd() {
        activity.adManager.preloadVideo(this::onVideoPreloaded);
    }

    /**
     * Uses the same preload call, but the callback onVideoAdReady shows the ad once it is ready.
     */
    private void showVideoAd() {
        activity.adManager.preloadVideo(this::onVideoAdReady);
    }

    private void requestFcmToken() {
        activity.getFcmToken(this::onFcmToken);
    }

    /**
     * The prices arrive later in onPricesReceived as an error string or a map.
     */
    private void requestBillingPrices() {
        activity.billingAdapter.fetchPrices((CallbackWithResult<HashMap>) this::onPricesReceived);
    }

    /**
     * The contents of data are not read. Any billing answer just switches ads to DENIED.
     */
    private void handleBillingAnswer(JSONObject data) {
        activity.adManager.setAvailability(EAdAvailability.DENIED);
    }

    private void restoreSubscription() {
        activity.billingAdapter.queryPurchases((CallbackWithResult<HashMap>) this::onRestoreResult);
    }

    /**
     * "id" is a short code, for example "m3", which becomes SUB_3M. A code such as "x" becomes
     * UNSUPPORTED: the page gets an error at once and billing is never called. A missing "id"
     * throws, and handleJsEvent logs it.
     */
    private void subscribe(JSONObject data) throws JSONException {
        String id = data.getString("id");
        PurchaseNames purchaseName = PurchaseNames.fromShortCode(id);
        if(purchaseName == PurchaseNames.UNSUPPORTED) {
            String errorMessage = "UNSUPPORTED subscription";
            runScript(String.format("%s(\"%s\", null);", BILLING_SUBSCRIBE_CALLBACK, errorMessage));
        } else {
            // The purchase outcome goes to sendSubscribeResult together with the subscribe
            // callback name.
            activity.billingAdapter.purchase(purchaseName,
                    (CallbackWithResult<List>) (error, purchased) -> this.sendSubscribeResult(
                        BILLING_SUBSCRIBE_CALLBACK, error, purchased)
            );
        }
    }

    /**
     * isAdSuppressed counts as false when the key is absent. "country" is required, and without it
     * the event is dropped before any ad decision.
     */
    private void handleLoginCallback(JSONObject payload) throws JSONException {
        boolean isAdSuppressed;

        if(payload.has("isAdSuppressed") && payload.getBoolean("isAdSuppressed"))
            isAdSuppressed = true;
        else
            isAdSuppressed = false;

        String country = payload.getString("country");
        activity.maybeShowInterstitial(isAdSuppressed);

        // The European flag is updated here before fetchAdParams is started. selectAggregator
        // later reads isEuropean for the GDPR settings, so this order matters.
        activity.gdprAdapter.setAgreement(!activity.gdprAdapter.updateEuropeanFlag(country));

        // Suppressed users get ads denied and the WebView shown at once. Otherwise the blocking ad
        // params request runs on its own thread, and the WebView is revealed after 2000 ms whether
        // or not that request has finished.
        if (isAdSuppressed) {
            activity.adManager.setAvailability(EAdAvailability.DENIED);
            activity.showWebView();
        } else {
            new Thread(() -> MainWebViewAdapter.this.fetchAdParams(country)).start();
            Utils.runWithDelay(2000, MainWebViewAdapter.this::revealWebView);
        }
    }

    private void lockOrientation() {
        activity.lockOrientation();
    }

    private void unlockOrientation() {
        activity.unlockOrientation();
    }

    /**
     * "language" is required and is saved through the activity's storage.
     */
    private void setLanguage(JSONObject payload) throws JSONException {
        String language = payload.getString("language");
        activity.getStorage().setClientLanguage(language);
    }

    /**
     * Tries the market: scheme first, which opens the store app. If no app handles it, it falls
     * back to the store's web page for the same package id.
     */
    private void openMarket() {
        String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * "name" is required. The event is forwarded without parameters.
     */
    private void trackEvent(JSONObject payload) throws JSONException {
        if(payload == null)
            logger.severe("Data param of js_event is null");
        else {
            String eventName = payload.getString("name");
            activity.onCustomEvent(eventName, null);
        }
    }

    /**
     * The URL is handed unchanged to any app that handles ACTION_VIEW. If none exists, the failure
     * is only logged and the page gets no reply.
     */
    private void openUrl(JSONObject payload) throws JSONException {
        String url = payload.getString("url");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        logger.fine("Opening link in browser: " + url);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException exc) {
            logger.log(Level.SEVERE, "No app can open: " + url, exc);
        }

    }

    /**
     * A previous pending callback is completed with null before being replaced, so the earlier
     * WebView request does not hang. The picker is limited to images. Returning false on failure,
     * with fileCallback cleared, tells the WebView not to wait for a callback that will never
     * come.
     */
    private boolean openFileChooser(ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        fileCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        intent.setType("image/*");

        try {
            activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException exc) {
            fileCallback = null;
            logger.log(Level.SEVERE, "", exc);
            return false;
        }
    }

    /**
     * Failures reuse the error messages of onVideoAdReady. Any other result, for example SUCCESS,
     * sends (null, false), meaning the ad is ready but has not been watched.
     */
    private void onVideoPreloaded(EAdCallbackResult result) {
        if (result == EAdCallbackResult.ERROR || result == EAdCallbackResult.NO_AD_AVAILABLE) onVideoAdReady(result);
        else runScript("widget.videoAdResultCallback(null, false);");
    }

    /**
     * The page gets (null, false) before showVideo is called. A later (null, true) comes from
     * onVideoShown only on SUCCESS, and other show results send nothing further.
     */
    private void onVideoAdReady(EAdCallbackResult result) {
        if (result == EAdCallbackResult.ERROR) {
            runScript("widget.videoAdResultCallback(\"Error occurred at loading video\");");
        } else if (result == EAdCallbackResult.NO_AD_AVAILABLE) {
            runScript("widget.videoAdResultCallback(\"No ad available\");");
        } else {
            runScript("widget.videoAdResultCallback(null, false);");
            activity.adManager.showVideo(MainWebViewAdapter.this::onVideoShown);
        }
    }

    private void onVideoShown(EAdCallbackResult result) {
        if (result == EAdCallbackResult.SUCCESS) {
            runScript("widget.videoAdResultCallback(null, true);");
        }
    }

    /**
     * The script sets the server host from resources and passes the device id and token. It then
     * connects and logs in, and the login payload comes back through native.exec as a
     * login_callback event, which leads to handleLoginCallback. Prices are requested right away,
     * without waiting for the login.
     */
    private void onFcmToken(String fcmToken) {
        String host = activity.getString(R.string.host);

        runScript("widget.setServer(\"" + host + "\");" +
                "widget.setDeviceInfo(\"android\", \"" + activity.androidId + "\", \"" + fcmToken +
                "\");" +
                "widget.connect(function(){" +
                "  widget.login(function(payload) {" +
                "    native.exec(JSON.stringify({type: \"login_callback\", data: payload}));" +
                "  });" +
                "});");

        requestBillingPrices();
    }

    /**
     * An error string takes precedence, and a null map gets a fixed message. Otherwise, for
     * example, currency "EUR" with prices {"subs_month_1":"1.99"} is sent as (null,
     * {"currency":"EUR","prices":{"m1":"1.99"}}). Unknown product ids all map to the short code
     * "n/a" and overwrite one another.
     */
    private void onPricesReceived(String error,
                                  HashMap queryResult) {
        if(error != null) {
            runScript(BILLING_PRICES_UPDATE_CALLBACK + "(\"" + error + "\", null);");
        } else if(queryResult == null) {
            runScript(BILLING_PRICES_UPDATE_CALLBACK +
                    "(\"No prices was received\", null);");
        } else {
            logger.log(Level.FINE, "handling billing response for prices");

            JSONObject response = new JSONObject();
            JSONObject prices = new JSONObject();

            try {
                response.put("currency", queryResult.get("currency"));
                // prices is attached before it is filled. The response refers to the same object,
                // so the entries added below still appear in the output. If an exception occurs
                // partway, whatever was built so far is still sent.
                response.put("prices", prices);

                if(queryResult.containsKey("prices")) {
                    for (Map.Entry<String, String> entry :
                            ((HashMap<String, String>) queryResult.get("prices")).entrySet()) {
                        prices.put(PurchaseNames.fromProductId(entry.getKey()).getShortCode(),
                                entry.getValue());
                    }
                }
            } catch (JSONException exc) {
                logger.log(Level.SEVERE, "ERROR occurred at forming prices list", exc);
            }

            runScript(BILLING_PRICES_UPDATE_CALLBACK +
                    "(null, " + response.toString() + ");");
        }
    }

    /**
     * Only the first key of the map is reported. HashMap order is unspecified, so when there are
     * several purchases which one is reported is arbitrary. For example, {"subs_month_3": token}
     * is sent as (null, {"m3": token}).
     */
    private void onRestoreResult(String error,
                                 HashMap purchasedItem) {
        if(error != null) {
            runScript(String.format("%s(\"%s\", null);", BILLING_RESTORE_CALLBACK, error));
        } else if (purchasedItem == null || purchasedItem.size() < 1) {
            String message = "Some error occurred in billing service, no purchases.";
            runScript(String.format("%s(\"%s\", null);", BILLING_RESTORE_CALLBACK, message));
        } else {
            PurchaseNames name = PurchaseNames.fromProductId(
                    (String) purchasedItem.keySet().toArray()[0]);
            runScript(String.format("%s(null, {\"%s\":\"%s\"});",
                    BILLING_RESTORE_CALLBACK,
                    name.getShortCode(),
                    purchasedItem.get(name.getProductId())));
        }
    }

    private void sendPurchasedList(String fnCall, JSONObject items) {
        runScript(String.format("%s(null, %s);", fnCall, items.toString()));
    }

    /**
     * An error is sent as (error, null). A list maps the short code of each purchase's first
     * product to its purchase token and is sent after a 1000 ms delay. A null list sends (null,
     * null).
     */
    private void sendSubscribeResult(String fnCall, String error, List purchasedItems) {
        if(error != null) {
            runScript(String.format("%s(\"%s\", null)", fnCall, error));
        } else if (purchasedItems != null) {
            JSONObject tokens = new JSONObject();
            for(Purchase purchase : (List<Purchase>)purchasedItems) {
                try {
                    tokens.put(PurchaseNames.fromProductId(
                            purchase.getProducts().get(0)).getShortCode(),
                            purchase.getPurchaseToken());
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Error at forming purchased list to json", e);
                }
            }
            Utils.runWithDelay(1000, () -> sendPurchasedList(fnCall, tokens));
        } else {
            runScript(String.format("%s(null, null);", fnCall));
        }
    }

    /**
     * An unknown aggregator name is logged and falls back to GOOGLE. After the aggregator is
     * chosen, the GDPR values passed are isEuropean and its negation, and only then are ads
     * granted.
     */
    private void selectAggregator(String adAggregator, HashMap adParams) {
        switch (adAggregator) {
            case "google":
                activity.adManager.selectAdAggregator(EAdType.GOOGLE, adParams);
                break;
            case "provider":
                activity.adManager.selectAdAggregator(EAdType.PUBLISHER, adParams);
                break;
            case "colony":
                activity.adManager.selectAdAggregator(EAdType.AD_COLONY, adParams);
                break;
            default:
                logger.severe("Unsupported ad aggregator " + adAggregator);
                activity.adManager.selectAdAggregator(EAdType.GOOGLE, adParams);
                break;
        }

        activity.adManager.setGDPR(activity.gdprAdapter.isEuropean(),
                !activity.gdprAdapter.isEuropean());
        activity.adManager.setAvailability(EAdAvailability.GRANTED);
    }

    /**
     * This is a blocking GET to ads_url with the app and country as parameters. A null response
     * ends silently and leaves ads unconfigured. A missing "params", "banner" or "fullscreen"
     * becomes a null map entry. The aggregator is chosen on the UI thread through runOnUiThread.
     */
    private void fetchAdParams(String country) {
        HttpGetRequest adParamsReq = new HttpGetRequest(activity, activity.getString(R.string.ads_url));
        adParamsReq.addParam("app", "tr");
        adParamsReq.addParam("country", country);

        try {
            String res = adParamsReq.send();
            if (res == null) return;

            JSONObject responseJson = new JSONObject(res);
            JSONObject adParamsJson;

            if (responseJson.has("params")) {
                adParamsJson = responseJson.getJSONObject("params");
            } else {
                adParamsJson = new JSONObject();
            }

            HashMap<String, Object> adParams = new HashMap<>();

            adParams.put("banner", adParamsJson.has("banner") ? adParamsJson.getString("banner") : null);
            adParams.put("fullscreen", adParamsJson.has("fullscreen") ? adParamsJson.getString("fullscreen") : null);

            activity.runOnUiThread(() -> selectAggregator("google", adParams));
        } catch (ConnectException exc) {
            logger.log(Level.SEVERE, "Error at request for ad params", exc);
        } catch (JSONException exc) {
            logger.log(Level.SEVERE, "Can't parse AD params response.", exc);
        }
    }

    /**
     * configureWebView must have run first, or the page will not find the "native" object.
     */
    void loadStartUrl() {
        webView.loadUrl(activity.getString(R.string.start_url));
    }

    /**
     * Can be called from any thread, such as the JS bridge or billing callbacks. The script runs
     * later, on the WebView's thread.
     */
    void runScript(String script) {
        webView.post(() -> executeJs(script));
    }

    public void configureWebView() {
        // With includeDiskFiles set to false, only the in-memory cache is cleared.
        webView.clearCache(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setTextZoom(100);

        // Exposes exec to the page as native.exec. The login script built in onFcmToken relies on
        // this name.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exec(String eventJson) {
                handleJsEvent(eventJson);
            }
        }, "native");

        // Routes the page's file inputs to openFileChooser.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                return MainWebViewAdapter.this.openFileChooser(filePathCallback, fileChooserParams);
            }
        });
    }

    /**
     * The activity must forward its results here. parseResult returns null when the user cancels.
     * The callback is cleared afterwards so the next chooser does not complete a request that has
     * already been answered.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (null == fileCallback) return;
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        }
    }
}
