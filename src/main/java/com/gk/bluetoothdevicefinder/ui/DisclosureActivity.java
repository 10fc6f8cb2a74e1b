/*
 * Shows a disclosure screen before the main list. Accepting asks for location permission and then
 * background location, while declining skips both requests. Every path that leaves the screen sets
 * the disclosure flag in AppPrefs to true, opens BlueToothDeviceListActivity and finishes, so
 * WelcomeActivity goes straight to the list on later launches.
 */
package com.gk.bluetoothdevicefinder.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gk.bluetoothdevicefinder.R;

import common.AppPrefs;
import common.BaseActivity;
import common.PermissionHelper;

public class DisclosureActivity extends BaseActivity {
    AppPrefs prefs;

    private void acceptAndContinue() {
        // Either fine or coarse location is enough to continue. With neither held, the permission
        // request is made and the result callback decides what happens next.
        if (PermissionHelper.hasFineLocationPermission(getApplicationContext()) ||
                PermissionHelper.hasCoarseLocationPermission(getApplicationContext())) {

            prefs.setDisclosureAccepted(true);

            Intent mainIntent = new Intent(DisclosureActivity.this, BlueToothDeviceListActivity.class);
            startActivity(mainIntent);
            finish();
        } else {
            PermissionHelper.requestLocationPermission(this);
        }
    }

    /**
     * Declining also stores the flag as true, so the disclosure is not shown again.
     */
    private void onDeclineClick(View view) {
        prefs.setDisclosureAccepted(true);
        Intent mainIntent = new Intent(DisclosureActivity.this, BlueToothDeviceListActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void onAcceptClick(View view) {
        acceptAndContinue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclosure_activity);
        prefs = new AppPrefs(this);

        TextView yesButton = findViewById(R.id.tvYes);
        TextView noButton = findViewById(R.id.tvNo);

        noButton.setOnClickListener((view) -> onDeclineClick(view));
        yesButton.setOnClickListener((view) -> onAcceptClick(view));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is ignored and leaves this screen open.
        switch (requestCode) {
            // A granted first result chains into the background-location request, whose answer
            // arrives in a later callback. A denial, or an empty array from a cancelled request,
            // leaves for the list right away.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestBackgroundLocationPermission(this);
                } else {
                    Toast.makeText(this, "Since location access has not been granted, " +
                                    "this app will not be able to track bluetooth device. " +
                                    " Please go to Settings -> Applications -> Permissions and grant location access"
                                    + " to this app."
                            , Toast.LENGTH_SHORT).show();

                    prefs.setDisclosureAccepted(true);
                    Intent mainIntent = new Intent(DisclosureActivity.this, BlueToothDeviceListActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
                return;
            }
            // The list opens whether or not background access was granted; the toast only explains
            // the reduced tracking.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Since background location access has not been granted, " +
                                    "this app will not be able to track bluetooth device in " +
                                    "the background.  Please go to Settings -> Applications -> " +
                                    "Permissions and grant background location access" +
                                    " to this app."
                            , Toast.LENGTH_SHORT).show();
                }
                prefs.setDisclosureAccepted(true);
                Intent mainIntent = new Intent(DisclosureActivity.this, BlueToothDeviceListActivity.class);
                startActivity(mainIntent);
                finish();
                return;
            }
        }
    }
}
