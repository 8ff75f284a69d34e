package com.evsavio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the state of the SDK: settings, app and device, the player's token counts, the displayed
 * token counter and the listeners.
 */
public class PCSingleton {
    private static PCSingleton sInstance;

    private final Context mContext;
    private final PCSettings mSettings;
    private final String mAppId;
    private final String mDeviceId;
    private final APIRequestExecutor mRequestExecutor;
    // Listeners may be added from a game thread while the UI thread tells them of an update.
    private final List<PCListener> mListeners = new CopyOnWriteArrayList<PCListener>();

    /**
     * Volatile since the UI thread writes these while getTokenCount and isUnlocked may be called
     * from other threads.
     */
    private volatile int mTokenCount;
    private volatile int mGiftedTokenCount;
    private volatile boolean mIsUnlocked;
    private volatile TokenCounter mTokenCounter;

    private PCSingleton(Context context, PCSettings settings, String appId) {
        // The application context, so the instance kept in a static field does not hold the
        // activity.
        mContext = context.getApplicationContext();
        mSettings = settings;
        mAppId = appId;
        // Read once per instance; the tests set ANDROID_ID before initialize for this reason.
        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        mRequestExecutor = new APIRequestExecutor(settings, appId);
    }

    /**
     * Always a fresh instance: no listeners, zero counts, no counter. Package-private, so only
     * this package starts a session.
     */
    static PCSingleton createInstance(Context context, PCSettings settings, String appId) {
        sInstance = new PCSingleton(context, settings, appId);
        return sInstance;
    }

    public static PCSingleton getInstance() {
        return sInstance;
    }

    public PCSettings getSettings() {
        return mSettings;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    APIRequestExecutor getRequestExecutor() {
        return mRequestExecutor;
    }

    List<PCListener> getListeners() {
        return mListeners;
    }

    public int getTokenCount() {
        return mTokenCount;
    }

    public void setTokenCount(int tokenCount) {
        mTokenCount = tokenCount;
    }

    public int getGiftedTokenCount() {
        return mGiftedTokenCount;
    }

    public void setGiftedTokenCount(int giftedTokenCount) {
        mGiftedTokenCount = giftedTokenCount;
    }

    public boolean isUnlocked() {
        return mIsUnlocked;
    }

    public void setIsUnlocked(boolean isUnlocked) {
        mIsUnlocked = isUnlocked;
    }

    TokenCounter getTokenCounter() {
        return mTokenCounter;
    }

    void setTokenCounter(TokenCounter tokenCounter) {
        mTokenCounter = tokenCounter;
    }

    /**
     * Hands the current counts to the displayed token counter, if any, and tells each listener.
     */
    public void updateCounters() {
        // Read once into a local, so a removeTokenCounter on another thread between the check and
        // the use can't make it null.
        TokenCounter counter = mTokenCounter;
        if (counter != null) {
            counter.setTokenCount(mTokenCount);
            counter.setGiftedTokenCount(mGiftedTokenCount);
            counter.setIsUnlocked(mIsUnlocked);
        }
        // CopyOnWriteArrayList iterates a snapshot, so a listener added during this loop is not
        // told this time.
        for (PCListener listener : mListeners) {
            listener.onCurrencyUpdate();
        }
    }

    /**
     * The name of the first Google account on the device, else the settings' null email value.
     */
    public String getPrimaryEmail() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return mSettings.getNullEmailValue();
    }
}
