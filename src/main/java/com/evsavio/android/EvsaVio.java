/*
 * Starts an API session and then keeps the shared PCSingleton's counts in step with the server's
 * answers. initialize and initializeInTestMode build fresh settings and a new singleton, then post
 * the device id to the sessions URL. useTokens posts the device id and a spend to the sync URL.
 * Both requests go through submit, which hands each answer or failure to the main looper; there
 * the counts are written to the singleton, and updateCounters refreshes the shown counter and
 * tells the listeners. Every other method reads or changes that singleton, so one of the
 * initialize calls must come first, since getInstance gives null before then.
 */
package com.evsavio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: starts a session with the EvsaVio API, keeps the player's token count,
 * draws the token counter and opens the token bank.
 */
public class EvsaVio {

    public static void initialize(Activity activity, String appId) {
        startSession(activity, appId, false);
    }

    public static void initializeInTestMode(Activity activity, String appId) {
        startSession(activity, appId, true);
    }

    public static void enableDebug() {
        PCSingleton.getInstance().getSettings().setDebugEnabled(true);
    }

    public static void addListener(PCListener listener) {
        // The listener goes on the current singleton's list. A later initialize makes a new
        // singleton, so listeners must be added again after it.
        PCSingleton.getInstance().getListeners().add(listener);
    }

    public static void displayTokenCounter(Activity activity, Integer left, Integer top) {
        PCSingleton singleton = PCSingleton.getInstance();
        // The counter starts from the counts the singleton holds now, gifted count before total.
        // Later answers reach it through updateCounters once it is stored below.
        TokenCounter counter = new TokenCounter(activity, left, top,
                singleton.getGiftedTokenCount(), singleton.getTokenCount());
        counter.setIsUnlocked(singleton.isUnlocked());
        singleton.setTokenCounter(counter);
    }

    public static void removeTokenCounter(Activity activity) {
        PCSingleton singleton = PCSingleton.getInstance();
        TokenCounter counter = singleton.getTokenCounter();
        // With no counter shown this does nothing.
        if (counter != null) {
            counter.removeFromView();
            singleton.setTokenCounter(null);
        }
    }

    public static void useTokens(int tokens) {
        PCSingleton singleton = PCSingleton.getInstance();
        List<NameValuePair> params = deviceParams(singleton);
        // The answer carries the counts after the spend and is stored the same way as a session
        // answer.
        params.add(new BasicNameValuePair("tokens_used", Integer.toString(tokens)));
        submit(singleton, singleton.getSettings().getSyncCurrencyURL(), params);
    }

    public static int getTokenCount() {
        return PCSingleton.getInstance().getTokenCount();
    }

    public static boolean isUnlocked() {
        return PCSingleton.getInstance().isUnlocked();
    }

    public static void purchaseTokens(Context context) {
        context.startActivity(new Intent(context, BankActivity.class));
    }

    private static void startSession(Activity activity, String appId, boolean testMode) {
        // Each call replaces the settings and the singleton, which drops earlier listeners and any
        // stored counter reference.
        PCSettings settings = PCSettings.createInstance(activity);
        if (testMode) {
            settings.setTestMode();
        }
        PCSingleton singleton = PCSingleton.createInstance(activity, settings, appId);
        // The session request sends only the device id; the app id is held by the executor the
        // singleton built.
        submit(singleton, settings.getSessionsURL(), deviceParams(singleton));
    }

    private static List<NameValuePair> deviceParams(PCSingleton singleton) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("device_id", singleton.getDeviceId()));
        return params;
    }

    /**
     * Posts an API request whose answer carries the install's counts. Answers and failures are
     * handed to the UI thread, so a listener added there right after the request is sent hears of
     * them.
     */
    private static void submit(final PCSingleton singleton, String url, List<NameValuePair> params) {
        // Callbacks may run off the UI thread, so every change of shared state and every listener
        // call is posted to the main looper.
        final Handler uiThread = new Handler(Looper.getMainLooper());
        // No completion callback is given; the last argument is null.
        singleton.getRequestExecutor().submitAPIRequest(url, params,
                new ErrorHandler() {
                    public void handleError(Exception e) {
                        uiThread.post(new Runnable() {
                            public void run() {
                                for (PCListener listener : singleton.getListeners()) {
                                    listener.onConnectionFailure();
                                }
                            }
                        });
                    }
                },
                new JSONResponseHandler() {
                    public void handleResponse(JSONObject json) throws JSONException {
                        // If any of the three keys is missing, getInt or getBoolean throws
                        // JSONException before anything is posted. The singleton then keeps its
                        // old counts and no listener is told.
                        final int tokenCount = json.getInt("token_count");
                        final int giftedTokenCount = json.getInt("gifted_token_count");
                        final boolean isUnlocked = json.getBoolean("unlocked");
                        // The three values are written in one runnable, so the counter and the
                        // listeners, called at its end, see all three new values together.
                        uiThread.post(new Runnable() {
                            public void run() {
                                singleton.setTokenCount(tokenCount);
                                singleton.setGiftedTokenCount(giftedTokenCount);
                                singleton.setIsUnlocked(isUnlocked);
                                singleton.updateCounters();
                            }
                        });
                    }
                },
                null);
    }
}
