/*
 * Persists app state in a private SharedPreferences file named "RBPApplication". The username is
 * encrypted with a password-based cipher salted by the device's secure ANDROID_ID and stored as
 * Base64. Tokens, configuration, flags, timestamps, location, search history, referral data and
 * logs are written with RennozoPreferences.setObject and read back with getObject. Username, both
 * tokens and configuration are cached in fields after a non-null read and replaced on each set, so
 * later reads skip the store. Getters catch read failures and return a fallback (null, false, true
 * or an empty list) instead of throwing.
 */
package com.cyvofen.android.sdk.managers.store;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Base64;

import com.rennozo.android.util.RennozoPreferences;
import com.cyvofen.android.sdk.managers.login.RBSConfiguration;
import com.cyvofen.android.sdk.managers.login.RBSToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Handle storage management of items such as user tokens, user info, first time views, etc
 */
public class RBSStoreManager {

    private static final String TAG = RBSStoreManager.class.getSimpleName();

    protected static final String UTF8 = "utf-8";

    /**
     * Password for the PBE key used by both encrypt and decrypt; changing it makes stored
     * usernames undecryptable, and getUsername then returns null.
     */
    private static final char[] PASSWORD = "PLACEHOLDER_PASSWORD".toCharArray();

    /**
     * Cap on saved search entries, enforced by addSearchHistory when it trims before appending.
     */
    private static int SEARCH_HISTORY_MAX = 15;

    /**
     * Preference keys; renaming one orphans values already stored under the old name, because
     * readers then find nothing there and fall back to their defaults.
     */
    private static final String usernameKey = "username";
    private static final String userTokenKey = "userToken";
    private static final String applicationTokenKey = "applicationToken";
    private static final String searchHistoryKey = "searchHistory";
    private static final String onboardingViewedKey = "onboardingViewed";
    private static final String shareInterstitialViewedKey = "shareInterstitialViewed";
    private static final String shareInterstitialShouldDisplayKey = "shareInterstitialShouldDisplay";
    private static final String databaseUpdateTimestampKey = "databaseUpdateTimestamp";
    private static final String configurationKey = "configuration";
    private static final String lastLocationLatKey = "lastLocationLat";
    private static final String lastLocationLongKey = "lastLocationLong";
    private static final String lastLocationUpdateKey = "lastLocationUpdate";
    private static final String pushEnabledKey = "pushEnabled";
    private static final String locationNotificationsEnabledKey = "locationNotificationsEnabled";
    private static final String referralParamsKey = "referralParams";
    private static final String referralSetKey = "referralSet";

    /**
     * In-memory caches; null means not loaded yet, so while the stored value is also null every
     * get goes back to prefs.
     */
    private String currentUsername = null;
    private RBSToken currentUserToken = null;
    private RBSToken currentApplicationToken = null;
    private RBSConfiguration currentConfiguration = null;

    private Application context;
    private SharedPreferences prefs;

    /**
     * All reads and writes go through this private prefs file; the Application is kept so encrypt
     * and decrypt can look up ANDROID_ID.
     */
    public RBSStoreManager(Application context) {
        super();
        this.context = context;
        prefs = context.getSharedPreferences("RBPApplication", Context.MODE_PRIVATE);
    }

    /**
     * Maps null to the literal "none" and otherwise uses toString, e.g. 42 gives "42" and null
     * gives "none".
     */
    private String keyComponent(Integer value) {
        return value == null ? "none" : value.toString();
    }

    private String keyComponent(Long value) {
        return value == null ? "none" : value.toString();
    }

    /**
     * Empty and null strings both become "none"; any other string is returned unchanged.
     */
    private String keyComponent(String value) {
        return (value == null || value.length() == 0) ? "none" : value;
    }

    /**
     * Null is encrypted as zero bytes. The key is derived from PASSWORD, and the UTF-8 bytes of
     * ANDROID_ID serve as salt with 20 iterations. The result is Base64 without line breaks, so
     * decrypt only succeeds where the same ANDROID_ID is reported. Any failure is rethrown as
     * RuntimeException, which setUsername lets propagate.
     */
    protected String encrypt(String cleartext) {
        try {
            byte[] cleartextAsBytes = (cleartext != null ? cleartext.getBytes(UTF8) : new byte[0]);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey secretKey = factory.generateSecret(new PBEKeySpec(PASSWORD));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, secretKey, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8), 20));
            return new String(Base64.encode(pbeCipher.doFinal(cleartextAsBytes), Base64.NO_WRAP), UTF8);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Mirror of encrypt with the same key, salt and iteration count; Base64.DEFAULT also accepts
     * the NO_WRAP text encrypt produces. Failures become RuntimeException, which getUsername
     * catches.
     */
    protected String decrypt(String encrypted) {
        try {
            byte[] encryptedAsBytes = (encrypted != null ? Base64.decode(encrypted, Base64.DEFAULT) : new byte[0]);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey secretKey = factory.generateSecret(new PBEKeySpec(PASSWORD));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, secretKey, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8), 20));
            return new String(pbeCipher.doFinal(encryptedAsBytes), UTF8);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loads and decrypts once, then serves the cache; if decryption throws, null is returned and
     * the cache stays null, so the next call tries again.
     */
    public String getUsername() {
        String ret = null;
        try {
            if (currentUsername == null) {
                currentUsername = decrypt(prefs.getString(usernameKey, null));
            }
            ret = currentUsername;
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public void setUsername(String username) {
        currentUsername = username;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(usernameKey, encrypt(username));
        // commit writes synchronously, so the encrypted value is on disk when this returns.
        editor.commit();
    }

    /**
     * Cache and store are updated together; passing null empties the cache, so the next
     * getUserToken reads prefs again.
     */
    public void setUserToken(RBSToken token) {
        currentUserToken = token;
        RennozoPreferences.setObject(prefs, token, userTokenKey);
    }

    /**
     * Lazily loads from prefs on the first call and returns null rather than throwing when the
     * read fails.
     */
    public RBSToken getUserToken() {
        RBSToken ret = null;
        try {
            if (currentUserToken == null) {
                currentUserToken = RennozoPreferences.getObject(prefs, userTokenKey);
            }
            ret = currentUserToken;
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public void setApplicationToken(RBSToken token) {
        currentApplicationToken = token;
        RennozoPreferences.setObject(prefs, token, applicationTokenKey);
    }

    /**
     * Same lazy caching as getUserToken, under the application-token key.
     */
    public RBSToken getApplicationToken() {
        RBSToken ret = null;
        try {
            if (currentApplicationToken == null) {
                currentApplicationToken = RennozoPreferences.getObject(prefs, applicationTokenKey);
            }
            ret = currentApplicationToken;
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Never returns null: a missing value, a failed read, or a list whose first element is not an
     * RBSSearchHistory all yield a new empty list. Only the first element's type is checked.
     */
    public ArrayList<RBSSearchHistory> getSearchHistory() {
        ArrayList<RBSSearchHistory> history;
        try {
            history = RennozoPreferences.getObject(prefs, searchHistoryKey);
            if (history == null) {
                history = new ArrayList<RBSSearchHistory>();
            }
            else if (history.size() > 0 && history.get(0) instanceof RBSSearchHistory == false) {
                history = new ArrayList<RBSSearchHistory>();
            }
        } catch (Exception e) {
            history = new ArrayList<RBSSearchHistory>();
        }
        return history;
    }

    /**
     * Keeps the list ordered oldest to newest with unique names. Example: 15 entries with no match
     * drops index 0 and appends, leaving 15; if the name already exists, that entry is removed
     * first, leaving 14, so nothing is trimmed and the name moves to the end.
     */
    public void addSearchHistory(String newHistoryItem, boolean isScan, String ean) {
        if (newHistoryItem == null || newHistoryItem.length() == 0) {
            return;
        }
        ArrayList<RBSSearchHistory> searchHistory = getSearchHistory();
        if (searchHistory == null) {
            searchHistory = new ArrayList<RBSSearchHistory>();
        }
        // Walking backwards means each removal shifts only indices already visited, so no entry is
        // skipped.
        for (int i = searchHistory.size() - 1; i >= 0; i--) {
            RBSSearchHistory searchItem = searchHistory.get(i);
            String searchItemName = searchItem.getName();
            if (searchItemName != null && searchItemName.equals(newHistoryItem)) {
                searchHistory.remove(i);
            }
        }
        // Drop the oldest entries so the list holds at most SEARCH_HISTORY_MAX items after adding
        while (searchHistory.size() >= SEARCH_HISTORY_MAX) {
            searchHistory.remove(0);
        }
        RBSSearchHistory newItem = new RBSSearchHistory();
        newItem.setName(newHistoryItem);
        newItem.setScan(isScan);
        newItem.setEan(ean);
        // The scan flag and EAN are stored with the name; the whole list is rewritten under one
        // key.
        searchHistory.add(newItem);
        RennozoPreferences.setObject(prefs, searchHistory, searchHistoryKey);
    }
    
    /**
     * A missing value unboxes a null Boolean, which throws into the catch, so the result is false
     * until setOnboardingViewed runs.
     */
    public boolean isOnboardingViewed() {
        boolean ret = false;
        try {
            Boolean viewed = RennozoPreferences.getObject(prefs, onboardingViewedKey);
            ret = viewed.booleanValue();
        } catch (Exception e) {
        }
        return ret;
    }

    public void setOnboardingViewed() {
        RennozoPreferences.setObject(prefs, new Boolean(true), onboardingViewedKey);
    }

    /**
     * Same pattern as isOnboardingViewed: false unless a true value reads back.
     */
    public boolean isShareInterstitialViewed() {
        boolean ret = false;
        try {
            Boolean viewed = RennozoPreferences.getObject(prefs, shareInterstitialViewedKey);
            ret = viewed.booleanValue();
        } catch (Exception e) {
        }
        return ret;
    }

    public void setShareInterstitialViewed() {
        RennozoPreferences.setObject(prefs, new Boolean(true), shareInterstitialViewedKey);
    }

    /**
     * Returns the moment stored by setShareInterstitialShouldDisplay, or null if none was stored
     * or the read failed.
     */
    public Calendar getShareInterstitialShouldDisplay() {
        Calendar date = null;
        try {
            date = RennozoPreferences.getObject(prefs, shareInterstitialShouldDisplayKey);
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    /**
     * Stores now plus one hour; called at 14:20 it saves 15:20.
     */
    public void setShareInterstitialShouldDisplay() {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.HOUR, 1);
        RennozoPreferences.setObject(prefs, date, shareInterstitialShouldDisplayKey);
    }

    /**
     * Synchronized on this together with setDatabaseUpdateTimestamp, so the two never interleave;
     * no other method here takes that lock.
     */
    public Calendar getDatabaseUpdateTimestamp() {
        synchronized (this) {
            Calendar timestamp;
            try {
                timestamp = RennozoPreferences.getObject(prefs, databaseUpdateTimestampKey);
            } catch (Exception e) {
                timestamp = null;
            }
            return timestamp;
        }
    }

    public void setDatabaseUpdateTimestamp() {
        synchronized (this) {
            Calendar timestamp = Calendar.getInstance();
            RennozoPreferences.setObject(prefs, timestamp, databaseUpdateTimestampKey);
        }
    }

    /**
     * A failed read returns null without caching, so a later call tries prefs again.
     */
    public RBSConfiguration getConfiguration() {
        if (currentConfiguration == null) {
            try {
                currentConfiguration = RennozoPreferences.getObject(prefs, configurationKey);
            } catch (Exception e) {
                return null;
            }
        }
        return currentConfiguration;
    }

    public void setConfiguration(RBSConfiguration config) {
        currentConfiguration = config;
        RennozoPreferences.setObject(prefs, config, configurationKey);
    }

    /**
     * Rebuilds a Location with provider "saved". If either coordinate is missing, setLatitude or
     * setLongitude unboxes null and throws, and null is returned.
     */
    public Location getLastLocation() {
        try {
            Double latitude = RennozoPreferences.getObject(prefs, lastLocationLatKey);
            Double longitude = RennozoPreferences.getObject(prefs, lastLocationLongKey);
            Location location = new Location("saved");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes latitude, longitude and the current time under three separate keys; a null location
     * throws before anything is stored.
     */
    public void setLastLocation(Location location) {
        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();
        RennozoPreferences.setObject(prefs, latitude, lastLocationLatKey);
        RennozoPreferences.setObject(prefs, longitude, lastLocationLongKey);
        Calendar date = Calendar.getInstance();
        RennozoPreferences.setObject(prefs, date, lastLocationUpdateKey);
    }

    public Calendar getLastLocationUpdate() {
        Calendar date = null;
        try {
            date = RennozoPreferences.getObject(prefs, lastLocationUpdateKey);
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    public void setPushEnabled(boolean isPushEnabled) {
        RennozoPreferences.setObject(prefs, new Boolean(isPushEnabled), pushEnabledKey);
    }

    /**
     * Never set means enabled: a null stored value gives true, while a failed read gives false.
     */
    public boolean isPushEnabled() {
        Boolean isEnabled;
        boolean ret = false;
        try {
            isEnabled = RennozoPreferences.getObject(prefs, pushEnabledKey);
            ret = isEnabled == null ? true : isEnabled.booleanValue();
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public void setLocationNotificationsEnabled(boolean isLocationNotificationsEnabled) {
        RennozoPreferences.setObject(prefs, new Boolean(isLocationNotificationsEnabled), locationNotificationsEnabledKey);
    }

    /**
     * Same defaults as isPushEnabled: true when never set, false when the read throws.
     */
    public boolean isLocationNotificationsEnabled() {
        Boolean isEnabled;
        boolean ret = false;
        try {
            isEnabled = RennozoPreferences.getObject(prefs, locationNotificationsEnabledKey);
            ret = isEnabled == null ? true : isEnabled.booleanValue();
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Replaces the whole stored map; getReferralCodeIfNeeded reads its "referral_code" entry.
     */
    public void setReferralParams(HashMap<String, String> params) {
        RennozoPreferences.setObject(prefs, params, referralParamsKey);
    }

    public Map<String, String> getReferralParams() {
        Map<String, String> params = null;
        try {
            params = RennozoPreferences.getObject(prefs, referralParamsKey);
        } catch (Exception e) {
            params = null;
        }
        return params;
    }

    public void setReferralSet(boolean isSet) {
        RennozoPreferences.setObject(prefs, new Boolean(isSet), referralSetKey);
    }

    /**
     * Unset means false, but a failed read means true, which stops getReferralCodeIfNeeded from
     * handing out a code.
     */
    public boolean isReferralSet() {
        Boolean isSet;
        boolean ret = true;
        try {
            isSet = RennozoPreferences.getObject(prefs, referralSetKey);
            ret = isSet == null ? false : isSet.booleanValue();
        } catch (Exception e) {
            ret = true;
        }
        return ret;
    }

    /**
     * Hands out the code once. Example: params {"referral_code":"ABC"} with the flag unset returns
     * "ABC" and sets the flag, so later calls return null until setReferralSet(false) is called.
     */
    public String getReferralCodeIfNeeded() {
        String ret = null;
        try {
            if (isReferralSet()) {
                return null;
            }
            else {
                Map<String, String> params = getReferralParams();
                if (params != null && params.containsKey("referral_code")) {
                    setReferralSet(true);
                    ret = params.get("referral_code");
                }
                else {
                    return null;
                }
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Instance field rather than a static constant like the other keys.
     */
    private String logsKey = "logsKey";

    /**
     * Only a thrown read falls back to an empty list; a value that reads back as null is returned
     * as is.
     */
    public LinkedList<String> getLogs() {
        LinkedList<String> messageList;
        try {
            messageList = RennozoPreferences.getObject(prefs, logsKey);
        } catch (Exception e) {
            messageList = new LinkedList<String>();
        }
        return messageList;
    }

    /**
     * Overwrites the stored list with the given one; nothing is merged.
     */
    public void setLogs(LinkedList<String> messageList) {
        RennozoPreferences.setObject(prefs, messageList, logsKey);
    }

}
