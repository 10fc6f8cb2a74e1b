/*
 * Persists the app's settings in one private SharedPreferences file, each value under its own key.
 * A key that was never written reads back as an empty string, false or -1, so an empty string
 * means no value. Coordinates are kept as text, not numbers. Every setter writes with apply(),
 * which updates the in-memory values at once and writes them to disk in the background.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the paired device, the location where it was last in reach, the disclosure
 * choice and the switch-version prompt.
 */
public class AppPrefs {
    private static final String PAIRED_DEVICE_NAME = "paired_device_name";
    private static final String PAIRED_DEVICE_ADDRESS = "paired_device_address";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String LOCATION_ADDRESS = "location_address";
    private static final String DISCLOSURE_ACCEPTED = "disclosure_accepted";
    private static final String NEW_VERSION_PROMPT = "new_version_prompt";

    private final SharedPreferences preferences;

    public AppPrefs(Context context) {
        preferences = context.getSharedPreferences("bluetooth_device_finder", Context.MODE_PRIVATE);
    }

    public String getPairedDeviceName() {
        return preferences.getString(PAIRED_DEVICE_NAME, "");
    }

    public String getPairedDeviceAddress() {
        return preferences.getString(PAIRED_DEVICE_ADDRESS, "");
    }

    /**
     * Name and address go in one edit, so a reader never sees one of them changed without the
     * other.
     */
    public void setPairedDevice(String name, String address) {
        preferences.edit().putString(PAIRED_DEVICE_NAME, name).putString(PAIRED_DEVICE_ADDRESS, address).apply();
    }

    public String getLatitude() {
        return preferences.getString(LATITUDE, "");
    }

    public String getLongitude() {
        return preferences.getString(LONGITUDE, "");
    }

    /**
     * Leaves the geocoded address as it is; saveLocationAddress writes all three values together.
     */
    public void setLocation(String latitude, String longitude) {
        preferences.edit().putString(LATITUDE, latitude).putString(LONGITUDE, longitude).apply();
    }

    public String getLocationAddress() {
        return preferences.getString(LOCATION_ADDRESS, "");
    }

    /**
     * Stores the coordinates together with the address geocoded for them.
     */
    public void saveLocationAddress(String latitude, String longitude, String address) {
        // All three keys land in one edit, so a reader that sees a new address, as the tests wait
        // for, also sees the coordinates that go with it.
        preferences.edit().putString(LATITUDE, latitude).putString(LONGITUDE, longitude)
                .putString(LOCATION_ADDRESS, address).apply();
    }

    public boolean isDisclosureAccepted() {
        return preferences.getBoolean(DISCLOSURE_ACCEPTED, false);
    }

    public void setDisclosureAccepted(boolean accepted) {
        preferences.edit().putBoolean(DISCLOSURE_ACCEPTED, accepted).apply();
    }

    /**
     * -1 until an answer is stored: the device list then asks once whether to switch versions.
     */
    public int getNewVersionPrompt() {
        // Only a key that was never written yields -1; the tests store 0 and then see no prompt.
        return preferences.getInt(NEW_VERSION_PROMPT, -1);
    }

    public void setNewVersionPrompt(int answer) {
        preferences.edit().putInt(NEW_VERSION_PROMPT, answer).apply();
    }
}
