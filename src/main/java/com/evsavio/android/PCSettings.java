/*
 * Holds the API settings: the debug flag, the base API URL and a test email value, each read once
 * from a Properties object, with built-in defaults for any missing key. createInstance picks the
 * raw resource to load: normally "settings", or in a debuggable app a non-blank pc.settings system
 * property. It falls back to all defaults when that resource is missing or fails to load. Endpoint
 * getters build their URLs from the current base URL on each call, so setTestMode and
 * setDebugEnabled affect every later call.
 */
package com.evsavio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Handles loading of various API settings.
 */
public class PCSettings {
	private static final String LOG_TAG = "PCSettings";

    // API Constants
    private static final String API_VERSION = "1";
    
    // Settings Constants
    private static final String SYS_PROP_SETTINGS_RESOURCE = "pc.settings";
    private static final String DEFAULT_SETTINGS_RESOURCE = "settings";

    // Static settings that can be set in settings.properties.
    private final Properties mProps;

    /**
     * Taken from the testEmail property; defaults to the empty string.
     */
    private final String mNullEmailValue;
    private boolean debugEnabled;
    private String apiURL;

	/**
	 * mProps must be assigned before the property getters run, since they read it; a null props
	 * skips every lookup and keeps the defaults.
	 */
	public PCSettings(Properties props) {
		mProps = props;

        // Default Settings
        boolean debugEnabled = false;
        String apiURL =  "https://api.evsavio.com";
        String nullEmailValue = "";

        if (props != null) {
            debugEnabled = getBooleanProperty("debug", debugEnabled);
            apiURL = getStringProperty("apiURL", apiURL);
            nullEmailValue = getStringProperty("testEmail", nullEmailValue);
        }

        this.debugEnabled = debugEnabled;
        this.apiURL = apiURL;
        mNullEmailValue = nullEmailValue;
	}

	/**
     * Create settings to be used with app.
     * @param context the app context (which contains settings.properties)
     * @return the created settings
     */
	public static PCSettings createInstance(Context context) {
        Properties props = null;

        // In a debuggable build, a custom settings resource may be named via system properties.
        // Otherwise the default raw resource "settings" is used.
        String settingsResourceName = null;
        try {
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        // True when the FLAG_DEBUGGABLE bit is set in the application flags.
	        boolean isDebuggable = (0 != (packageInfo.applicationInfo.flags
	                                 & ApplicationInfo.FLAG_DEBUGGABLE));
	        if (isDebuggable) {
	            String sysPropValue = Util.getSystemProperty(SYS_PROP_SETTINGS_RESOURCE);
	            // A missing, empty or whitespace-only value counts as unset, so the default
	            // resource name is used.
	            if (sysPropValue != null && !sysPropValue.trim().equals("")) {
	            	settingsResourceName = sysPropValue;
	            }
	        }
        } catch (PackageManager.NameNotFoundException e) {
        	// settingsResourceName stays null here, so loading falls back to the default resource.
        	Log.e(LOG_TAG, "Exception retrieving package information for application", e);
        }
        
        String resourceName = (settingsResourceName == null) ? DEFAULT_SETTINGS_RESOURCE : settingsResourceName;
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no raw resource has this name. A missing default resource
        // is silent and a missing custom one is logged; in both cases props stays null.
        int resourceId = resources.getIdentifier(resourceName, "raw", context.getPackageName());
        if (resourceId == 0) {
        	if (settingsResourceName != null) {
        		Log.e(LOG_TAG, "Custom settings resource [" + resourceName + "] does not exist");
        	}
        } else {
        	// try-with-resources closes the stream; any error, even after a partial load, resets
        	// props to null so none of the file's values apply.
        	try (InputStream rawResource = resources.openRawResource(resourceId)) {
	            props = new Properties();
	            props.load(rawResource);
        	} catch(Throwable t) {
        		props = null;
        		Log.e(LOG_TAG, "Error loading settings from resource [" + resourceName + "]", t);
        	}
        }

        return new PCSettings(props);
	}

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public String getAPIURL() {
    	return apiURL;
    }
    
    public void setTestMode() {
        // Replaces the base URL, overriding any apiURL loaded from properties.
        this.apiURL = "https://sandbox.evsavio.com";
    }
	
    public String getBankURL() {
        return apiURL + "/bank";
    }
    
    public String getSessionsURL() {
        return apiURL + "/v" + API_VERSION + "/sessions";
    }

    public String getSessionsEndURL() {
        return apiURL + "/v" + API_VERSION + "/sessions/complete";
    }
    
    public String getSyncCurrencyURL() {
        return apiURL + "/v" + API_VERSION + "/installs/sync";
    }

    public String getResetCurrencyURL() {
        return apiURL + "/v" + API_VERSION + "/installs/reset";
    }
    
    public String getNullEmailValue() {
        return mNullEmailValue;
    }
	
	private boolean getBooleanProperty(String property, boolean defaultValue) {
        String val = mProps.getProperty(property);
        return val != null ? parseBoolean(val) : defaultValue;
    }
	
	private String getStringProperty(String property, String defaultValue) {
        String val = mProps.getProperty(property);
        return val != null ? val : defaultValue;
    }

    private static boolean parseBoolean(String val) {
        // Accepts "true" in any case or exactly "1"; for example "TRUE" gives true, while "yes"
        // and "0" give false.
        return val != null && ((val.equalsIgnoreCase("true") || val.equals("1")));
    }
	

}
