/*
 * Settings come from a properties asset that is read once and kept for the life of the process.
 * State is read from and written to the default SharedPreferences on every call, so separate
 * AppConfig instances always see the same values. Every method goes through
 * ApplicationContextFactory.getAppContext, which is set in the Application's onCreate, so none of
 * them may be called before that has run. needToSyncCauseOfVersionUpdate ties the two together by
 * storing the installed versionCode next to the rest of the state.
 */
package com.melretor.copd_congress.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.melretor.copd_congress.ApplicationContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings and stored state. The settings (web service, file and webcast URLs,
 * credentials, time-out, folder names) come from the asset config.properties that ships with the
 * app; the state (login, token, password, data and imprint versions) lives in the default
 * SharedPreferences. Instances hold nothing, so any number may be created.
 ***/
public class AppConfig {
    /**
     * Opened by this name from the root of the app's assets.
     */
    private static final String CONFIG_FILE = "config.properties";
    /**
     * Stays null until the first getConfig call. It is set only after a complete load, so a failed
     * read leaves it null and the next call tries again.
     */
    private static Properties config;

    public static String[] positions = {
            "Pulmonologist", "General practitioner", "Internist", "Cardiologist", "Allergist",
            "Pediatrician", "Physician (other)", "Nurse", "Pharmacist", "Physiotherapist",
            "Researcher", "Student", "Other"
    };

    public static String[] countries = {
            "Afghanistan", "Albania", "Algeria", "Andorra", "Angola", "Antigua and Barbuda", "Argentina",
            "Armenia", "Australia", "Austria", "Azerbaijan", "Bahamas", "Bahrain", "Bangladesh", "Barbados",
            "Belarus", "Belgium", "Belize", "Benin", "Bhutan", "Bolivia", "Bosnia and Herzegovina", "Botswana",
            "Brazil", "Brunei", "Bulgaria", "Burkina Faso", "Burundi", "Cambodia", "Cameroon", "Canada",
            "Cape Verde", "Central African Republic", "Chad", "Chile", "China", "Colombia", "Comoros",
            "Congo", "Costa Rica", "Croatia", "Cuba", "Cyprus", "Czech Republic",
            "Democratic Republic of the Congo", "Denmark", "Djibouti", "Dominica", "Dominican Republic",
            "East Timor", "Ecuador", "Egypt", "El Salvador", "Equatorial Guinea", "Eritrea", "Estonia",
            "Eswatini", "Ethiopia", "Fiji", "Finland", "France", "Gabon", "Gambia", "Georgia", "Germany",
            "Ghana", "Greece", "Grenada", "Guatemala", "Guinea", "Guinea-Bissau", "Guyana", "Haiti",
            "Honduras", "Hungary", "Iceland", "India", "Indonesia", "Iran", "Iraq", "Ireland", "Israel",
            "Italy", "Ivory Coast", "Jamaica", "Japan", "Jordan", "Kazakhstan", "Kenya", "Kiribati",
            "Kosovo", "Kuwait", "Kyrgyzstan", "Laos", "Latvia", "Lebanon", "Lesotho", "Liberia", "Libya",
            "Liechtenstein", "Lithuania", "Luxembourg", "Madagascar", "Malawi", "Malaysia", "Maldives",
            "Mali", "Malta", "Marshall Islands", "Mauritania", "Mauritius", "Mexico", "Micronesia",
            "Moldova", "Monaco", "Mongolia", "Montenegro", "Morocco", "Mozambique", "Myanmar", "Namibia",
            "Nauru", "Nepal", "Netherlands", "New Zealand", "Nicaragua", "Niger", "Nigeria", "North Korea",
            "North Macedonia", "Norway", "Oman", "Pakistan", "Palau", "Palestine", "Panama",
            "Papua New Guinea", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "Qatar", "Romania",
            "Russia", "Rwanda", "Saint Kitts and Nevis", "Saint Lucia", "Saint Vincent and the Grenadines",
            "Samoa", "San Marino", "Sao Tome and Principe", "Saudi Arabia", "Senegal", "Serbia",
            "Seychelles", "Sierra Leone", "Singapore", "Slovakia", "Slovenia", "Solomon Islands", "Somalia",
            "South Africa", "South Korea", "South Sudan", "Spain", "Sri Lanka", "Sudan", "Suriname",
            "Sweden", "Switzerland", "Syria", "Taiwan", "Tajikistan", "Tanzania", "Thailand", "Togo",
            "Tonga", "Trinidad and Tobago", "Tunisia", "Turkey", "Turkmenistan", "Tuvalu", "Uganda",
            "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "Uzbekistan",
            "Vanuatu", "Vatican City", "Venezuela", "Vietnam", "Yemen", "Zambia", "Zimbabwe"
    };

    /**
     * Synchronized so that two threads calling it for the first time cannot both load the file or
     * see a half-filled Properties. An IOException becomes an unchecked IllegalStateException, so
     * callers of the getters do not have to handle it.
     */
    private static synchronized Properties getConfig() {
        if (config == null) {
            Properties properties = new Properties();
            // Try-with-resources closes the asset stream whether load succeeds or throws.
            try (InputStream in = ApplicationContextFactory.getAppContext().getAssets().open(CONFIG_FILE)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("The settings file " + CONFIG_FILE + " could not be read", e);
            }
            // Assigned only after load has returned, which is why a partly read file is never
            // cached.
            config = properties;
        }
        return config;
    }

    /**
     * Fetched again on each call rather than kept in a field, so this class holds no state of its
     * own.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationContextFactory.getAppContext());
    }

    public String getConfigString(String key) {
        // Returns null when the key is absent from the file.
        return getConfig().getProperty(key);
    }

    public int getConfigInt(String key) {
        // The trim lets a value written as " 30 " parse as 30. A missing key makes getConfigString
        // return null, and trim then throws a NullPointerException; a non-numeric value throws
        // NumberFormatException. DownloadTask reads WEBSERVICE_TIMEOUT this way and multiplies it
        // by 1000 to get milliseconds.
        return Integer.parseInt(getConfigString(key).trim());
    }

    public boolean getLoggedIn() {
        // False until saveLoggedIn(true) has been stored.
        return getPreferences().getBoolean("loggedIn", false);
    }

    public void saveLoggedIn(boolean loggedIn) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getLoggedIn right after this already sees the new value.
        getPreferences().edit().putBoolean("loggedIn", loggedIn).apply();
    }

    public String getWebApiToken() {
        return getPreferences().getString("webApiToken", "");
    }

    public void saveWebApiToken(String webApiToken) {
        getPreferences().edit().putString("webApiToken", webApiToken).apply();
    }

    public void saveCurrentPassword(String password) {
        getPreferences().edit().putString("currentPassword", password).apply();
    }

    public boolean isCurrentPasswordCorrect(String password) {
        // Compares the stored value with the argument using equals on the stored side, so a null
        // argument gives false rather than an exception.
        return getPreferences().getString("currentPassword", "").equals(password);
    }

    public String getServerVersionMD5() {
        // The test helper launchSynced waits for this to become non-empty as the sign that a data
        // sync has stored its version.
        return getPreferences().getString("serverVersionMD5", "");
    }

    public void saveServerVersionMD5(String md5) {
        getPreferences().edit().putString("serverVersionMD5", md5).apply();
    }

    public Integer getServerVersionImprint() {
        // The stored int is boxed on return; it is 0 when nothing was saved.
        return getPreferences().getInt("serverVersionImprint", 0);
    }

    public void saveServerVersionImprint(Integer version) {
        // The Integer is unboxed for putInt, so passing null throws a NullPointerException.
        getPreferences().edit().putInt("serverVersionImprint", version).apply();
    }

    /**
     * True once after the app was updated: the first call with a new versionCode stores it and
     * asks for a full sync, later calls with the same versionCode do not.
     ***/
    public boolean needToSyncCauseOfVersionUpdate() {
        Context context = ApplicationContextFactory.getAppContext();
        int versionCode;
        try {
            // The versionCode of this installed package, looked up by the app's own package name.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing is stored on this path, so a later call can still return true.
            return false;
        }
        // -1 is the default for a store that has never been written. For example, a fresh install
        // with versionCode 12 reads -1, stores 12 and returns true. The next call reads 12 and
        // returns false. After an update to 13 it returns true once more.
        if (getPreferences().getInt("lastSyncedAppVersion", -1) == versionCode) {
            return false;
        }
        // Written before returning and visible in memory at once, so a second call in the same
        // process already gets false.
        getPreferences().edit().putInt("lastSyncedAppVersion", versionCode).apply();
        return true;
    }
}
