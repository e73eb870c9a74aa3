/*
 * Checks the jobs MainActivity runs at launch against the StubServer: the update dialog and APK
 * download driven by config.json, the force-close switch, the visit count, the notification
 * permission and topic subscription, and the device status check and report kept in devices.json.
 * Each test rewrites server files under the freshly reset data folder before AppHost.launch, then
 * polls the looper for dialogs, toasts, logs or file contents, since answers and writes come in
 * real time. Several tests launch more than once, and each launch sees the files as they stand at
 * that moment.
 */
package com.jallarex.tdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start-up jobs that talk to the servers: update check and kill switch, visit, device status and report. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The server's data folder; tests write its JSON files to set what the next launch sees.
     */
    private Path data;

    @Before
    public void resetServer() throws Exception {
        // resetData also draws a new random deviceId, so device records left by another test never
        // match this one.
        data = AppHost.server(Paths.get("target/test-server-data"));
        AppHost.resetData(data);
    }

    /**
     * Replaces the server's whole device list.
     */
    private void devices(String json) throws Exception {
        Files.writeString(data.resolve("app-server.example/App/devices.json"), json);
    }

    /** This device's record, once the server holds {@code value} in its {@code field}. */
    private JsonObject reportedDevice(String field, String value) {
        // A one-element array lets the lambda hand the matching record out, since a lambda cannot
        // assign a local variable.
        JsonObject[] device = new JsonObject[1];
        assertTrue(AppHost.waitFor(() -> {
            String devices = read("app-server.example/App/devices.json");
            // A missing or unreadable file reads as an empty string and counts as no devices.
            for (JsonElement d : devices.isEmpty() ? new JsonArray() : JsonParser.parseString(devices).getAsJsonArray()) {
                device[0] = d.getAsJsonObject();
                // Matches only this test's device, and only once the field holds the expected
                // value, so polling goes on while the report is still on its way.
                if (device[0].get("device_id").getAsString().equals(AppHost.deviceId) && device[0].has(field)
                        && device[0].get(field).getAsString().equals(value)) return true;
            }
            return false;
        }));
        // After a successful wait this is the matching record.
        return device[0];
    }

    private String read(String file) {
        try {
            // Any failure, such as a file not written yet, gives an empty string instead of
            // throwing, so polling can go on.
            return Files.readString(data.resolve(file));
        } catch (Exception e) {
            return "";
        }
    }

    private static Dialog dialogWith(int id) {
        // The newest dialog is told apart by whether it holds a view with this id.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionalUpdateCanBeCancelledAndForcedOneCannot() throws Exception {
        // versionCode 2 with updateType optional gives a cancelable update dialog showing the
        // message.
        AppHost.config(data, "{\"versionCode\": 2, \"updateType\": \"optional\", \"message\": \"Version 2 is out\"}");
        AppHost.launch(null);
        Dialog optional = dialogWith(R.id.btn_update);
        assertEquals("Version 2 is out", ((TextView) optional.findViewById(R.id.update_msg)).getText().toString());
        assertTrue(shadowOf(optional).isCancelable());
        optional.findViewById(R.id.btn_cancel).performClick();
        assertFalse(optional.isShowing());

        // Only updateType changes; config keeps the other keys, so versionCode 2 and the message
        // stay and the next launch shows the dialog again, now forced.
        AppHost.config(data, "{\"updateType\": \"force\"}");
        AppHost.launch(null);
        // Compares with the optional dialog so the wait sees the new launch's dialog.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != optional && ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null));
        Dialog forced = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void updateDownloadsCheckedApkAndHandsItToTheInstaller() throws Exception {
        AppHost.config(data, "{\"versionCode\": 2}");
        MainActivity app = AppHost.launch(null).get();
        Dialog dialog = dialogWith(R.id.btn_update);
        // Clears what launch started, so the next started activity can only be the installer.
        shadowOf(app).clearNextStartedActivities();
        dialog.findViewById(R.id.btn_update).performClick();
        // The APK download runs in real time; its end shows as a started activity.
        assertTrue(AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI of the app's FileProvider with read permission,
        // not as a file path.
        assertTrue(install.getData().toString().matches("content://com\\.jallarex\\.tdown\\.provider/.*/update\\.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_percent)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateSignedByAnotherKeyFails() throws Exception {
        AppHost.config(data, "{\"versionCode\": 2}");
        MainActivity app = AppHost.launch(null).get();
        // Replaced right after launch, before the update is tapped, so the downloaded APK's
        // signers no longer match the installed app's; the app must fail, start nothing and leave
        // no update.apk behind.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.jallarex.tdown").signatures =
                new Signature[] {new Signature("30820122")};
        Dialog dialog = dialogWith(R.id.btn_update);
        shadowOf(app).clearNextStartedActivities();
        dialog.findViewById(R.id.btn_update).performClick();
        assertTrue(AppHost.toastShown("Download failed!"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(app.getExternalFilesDir(null).toPath().resolve("update.apk").toFile().exists());
    }

    @Test
    public void forceCloseSaysAppOffAndCloses() throws Exception {
        // forceClose true makes the app toast App Off and finish.
        AppHost.config(data, "{\"forceClose\": true}");
        MainActivity app = AppHost.launch(null).get();
        assertTrue(AppHost.toastShown("App Off"));
        assertTrue(app.isFinishing());
    }

    @Test
    public void startCountsVisitAsksNotificationsAndSubscribesToTopic() {
        MainActivity app = AppHost.launch(null).get();
        // Only checks that analytics.json starts with a visits key, not the count.
        assertTrue(AppHost.waitFor(() -> read("app-server.example/App/analytics.json").startsWith("{\"visits\":")));
        // POST_NOTIFICATIONS must be among the permissions last requested.
        assertTrue(Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // Subscribing reports itself under the FCM tag.
        assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag("FCM").stream().anyMatch(l -> l.msg.equals("Subscribed to topic all"))));
    }

    @Test
    public void deviceStatusWarnsBlocksOrLimits() throws Exception {
        // The list holds only another device, so this one is unregistered: the app warns and then
        // reports itself, which adds a record with this deviceId.
        devices("[{\"device_id\": \"other\", \"blocked\": true, \"limit\": \"1\", \"visit_count\": 9}]");
        AppHost.launch(null);
        assertTrue(AppHost.toastShown("Device not registered!"));
        reportedDevice("device_id", AppHost.deviceId);

        // With no devices file the status request fails and the app shows an error toast.
        Files.delete(data.resolve("app-server.example/App/devices.json"));
        AppHost.launch(null);
        assertTrue(AppHost.toastShown("Error loading device status"));

        // A blocked entry for this device gives a non-cancelable Blocked alert whose positive
        // button finishes the activity.
        devices("[{\"device_id\": \"" + AppHost.deviceId + "\", \"blocked\": true, \"limit\": \"unlimited\", \"visit_count\": 0}]");
        MainActivity blocked = AppHost.launch(null).get();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Blocked", shadowOf(popup).getTitle().toString());
        assertFalse(shadowOf(popup).isCancelable());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(blocked::isFinishing));

        // Not blocked, but a visit_count of 5 against a limit of 5, given as a string, gives Limit
        // Exceeded.
        devices("[{\"device_id\": \"" + AppHost.deviceId + "\", \"blocked\": false, \"limit\": \"5\", \"visit_count\": 5}]");
        AppHost.launch(null);
        // Compares with the Blocked alert so the wait sees the new launch's alert.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != popup));
        assertEquals("Limit Exceeded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void deviceReportReachesTheServer() {
        AppHost.launch(null);
        JsonObject device = reportedDevice("public_ip", "127.0.0.1");
        assertEquals("unlimited", device.get("limit").getAsString());
        assertEquals("127.0.0.1", device.get("public_ip").getAsString());
        // local_ip is compared with what DeviceInfoHelper finds on this machine, since it differs
        // from host to host.
        assertEquals(DeviceInfoHelper.getLocalIp(RuntimeEnvironment.getApplication()), device.get("local_ip").getAsString());
        // country holds a place line from the IP lookup, not the ISO code that
        // DeviceInfoHelper.getCountry gives.
        assertEquals("Dhaka, Dhaka Division, BD", device.get("country").getAsString());
        // Robolectric's default active network is a connected mobile one.
        assertEquals("MOBILE", device.get("network_type").getAsString());
        assertEquals("1.0", device.get("app_version").getAsString());
        // install_time is the firstInstallTime that AppHost sets at launch, sent as text.
        assertEquals(String.valueOf(AppHost.INSTALLED_AT), device.get("install_time").getAsString());
        assertNotNull(device.get("model"));
    }

    @Test
    public void failedIpLookupStillReportsWithPlaceholders() throws Exception {
        // Non-JSON in the lookup's data makes the IP lookup fail, yet the report is still sent.
        Files.writeString(data.resolve("ipinfo.io/ranges.json"), "not json");
        AppHost.launch(null);
        // Waits on country, the field that carries the placeholder, and then checks public_ip as
        // Unknown.
        JsonObject device = reportedDevice("country", "Unknown Location");
        assertEquals("Unknown", device.get("public_ip").getAsString());
        assertEquals("Unknown Location", device.get("country").getAsString());
    }
}
