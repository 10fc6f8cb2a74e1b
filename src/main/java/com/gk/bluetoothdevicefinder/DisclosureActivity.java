/*
 * Shows a disclosure with yes and no choices before the device list. Every path, whichever choice
 * is made and whatever permission answer comes back, marks the disclosure accepted in AppPrefs and
 * moves to BlueToothDeviceList, so Splash skips this screen later. "Yes" first asks for foreground
 * location and, if that is granted, background location; "no" moves on without asking.
 */
package com.gk.bluetoothdevicefinder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import common.BaseActivity;
import common.AppPrefs;
import common.PermissionHelper;

public class DisclosureActivity extends BaseActivity {
    AppPrefs pairedStore;

    /*
      Requests location permission unless one is already granted, otherwise continues to the device list.
     */
    private void proceedIfPermitted() {
        // The request is made only when both fine and coarse are missing; holding either one is
        // enough to go straight on.
        if (!PermissionHelper.hasFineLocationPermission(getApplicationContext()) &&
            (!PermissionHelper.hasCoarseLocationPermission(getApplicationContext()))){
            PermissionHelper.requestLocationPermission(this);
        } else {
            // The flag is stored before the next activity starts, so a later launch from Splash
            // opens the list directly.
            pairedStore.setDisclosureAccepted(true);
            Intent intent = new Intent(DisclosureActivity.this, BlueToothDeviceList.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclosure_activity);
        pairedStore = new AppPrefs(this);
        TextView yes = findViewById(R.id.tvYes);
        TextView no = findViewById(R.id.tvNo);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining still marks the disclosure accepted, so it is not shown again.
                pairedStore.setDisclosureAccepted(true);
                Intent intent = new Intent(DisclosureActivity.this, BlueToothDeviceList.class);
                startActivity(intent);
                finish();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedIfPermitted();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 1: {
                // A foreground grant leads to the background request, whose answer the code
                // handles under request code 2; a denial skips that request and moves on.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestBackgroundLocationPermission(DisclosureActivity.this);
                } else {
                    Toast.makeText(DisclosureActivity.this,
                            "Since location access has not been granted," +
                                    " this app will not be able to track bluetooth device.  Please go to Settings -> Applications -> Permissions and grant location access to this app.",
                            Toast.LENGTH_SHORT).show();
                    pairedStore.setDisclosureAccepted(true);
                    Intent intent = new Intent(DisclosureActivity.this, BlueToothDeviceList.class);
                    startActivity(intent);
                    finish();
                }
                return;
            }
            case 2: {
                // The result only decides whether the warning toast appears; the move to the
                // device list happens either way, and as the last case nothing follows it.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    Toast.makeText(DisclosureActivity.this,
                            "Since background location access has not been granted," +
                                    " this app will not be able to track bluetooth device in the background.  Please go to Settings -> Applications -> Permissions and grant background location access to this app.",
                            Toast.LENGTH_SHORT).show();
                }
                pairedStore.setDisclosureAccepted(true);
                Intent intent = new Intent(DisclosureActivity.this, BlueToothDeviceList.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
