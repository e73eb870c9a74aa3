/*
 * Builds the main screen, a navigation drawer above a two-tab pager, and then starts several
 * independent Volley requests: a remote config check that can close the screen or offer an update,
 * a bare analytics ping, a device-status lookup that can block use, and a public-IP lookup whose
 * result feeds the device-info POST. The update path runs from checkForUpdate to showUpdateDialog,
 * then downloadApk on a worker thread, then isSignedLikeThisApp, and finally installApk back on
 * the UI thread. Each request gets its own new queue, so responses arrive in no fixed order. Only
 * the device-info POST waits on another request, the IP lookup.
 */
package com.jallarex.tdown;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
     /**
      * Request code that tags the POST_NOTIFICATIONS request made in
      * requestNotificationPermission.
      */
     private static final int NOTIFICATION_PERMISSION_CODE = 101;
    private DrawerLayout drawerLayout;

 /**
  * Public and static, so this is one mutable value shared by all instances. checkForUpdate reads
  * it on each call and expects a JSON object with versionCode, apkUrl, updateType and message,
  * plus an optional forceClose.
  */
 public static String VERSION_URL =
            "https://app-server.example/App/Admin/data/config.json";

    /**
     * visitor sends a bare GET here and ignores both the response and any error.
     */
    String visitorApi = "https://app-server.example/App/analytics.php";
    /**
     * Receives the form-encoded POST that sendInfoToServer builds.
     */
    String serverUrl =
            "https://app-server.example/App/device_update.php";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         Window window = getWindow();
        // The status bar colour is set on the window before the layout is inflated.
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        SharedPreferences prefs = getSharedPreferences("DEVICE_INFO", MODE_PRIVATE);
        boolean sent = prefs.getBoolean("sent", false);

        // Index 0 is the first header inflated into the NavigationView, which holds the version
        // label.
        View headerView = navigationView.getHeaderView(0);
        TextView appVersionTextView = headerView.findViewById(R.id.app_version);

        // The empty callback means nothing waits for ad SDK initialisation to finish.
        MobileAds.initialize(this, initializationStatus -> {});

        // ✅ Drawer open/close toggle
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
// Hamburger (3-line) আইকনের রঙ সেট করা
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorOnPrimary));

        drawerLayout.addDrawerListener(toggle);
        // syncState runs after the listener is attached, so the hamburger icon matches the
        // drawer's current open or closed state.
        toggle.syncState();

        // ✅ Version সেট করা
        int versionCode = 0;
        try {
            // If the lookup throws, versionCode stays 0 and the header reads "Version 0".
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}
        appVersionTextView.setText("Version " + versionCode);

        // ✅ Drawer item click handle
        navigationView.setNavigationItemSelectedListener(item -> {
            // Only two items have actions, share and the developer screen, but every selection
            // closes the drawer and returns true to mark it handled.
            int id = item.getItemId();
            if (id == R.id.nav_settings) {
                shareContent();   // ✅ শেয়ার ফাংশন চালাবে
            } else if (id == R.id.nav_about) {
                startActivity(new Intent(MainActivity.this, developerinfo.class));
            }
            drawerLayout.closeDrawers();
            return true;
        });


        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager2 viewPager = findViewById(R.id.view_pager);

        // The order of addFragment calls fixes the tab positions: 0 is Download and 1 is Info. The
        // mediator asks getTabTitle for these same positions.
        TabAdapter tabAdapter = new TabAdapter(this);
        tabAdapter.addFragment(new DownloadFragment(), "Download");
        tabAdapter.addFragment(new info(), "Info");
        
        viewPager.setAdapter(tabAdapter);

        // attach() needs the pager to already have its adapter, so it must come after setAdapter.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(tabAdapter.getTabTitle(position))).attach();
                // These calls only start asynchronous work and return at once. Their callbacks run
                // later on the main thread, in whatever order the responses arrive.
                checkForUpdate();
        visitor();
        requestNotificationPermission();
        checkDeviceStatus();
        // Subscribes to the "all" topic so broadcast pushes reach this device. Only success is
        // logged, and a failure passes silently.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        .addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d("FCM", "Subscribed to topic all");
           }
            });

           // A public IP-lookup service that returns a JSON object with fields such as ip, city,
           // region, country and org.
           String url = "https://ipinfo.io/json";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    String publicIP = "Unknown";
                    String location = "Unknown";
                    String isp = "Unknown";

                    try {
                        publicIP = response.optString("ip", "Unknown");
                        String city = response.optString("city", "");
                        String region = response.optString("region", "");
                        String country = response.optString("country", "");
                        isp = response.optString("org", "Unknown");
                        // Missing parts become empty strings. For example, city "A", region "" and
                        // country "C" give "A, , C", and if all three are missing the result is ",
                        // , ".
                        location = city + ", " + region + ", " + country;
                    } catch (Exception ignored) {}

                    // ✅ Server এ পাঠানো হচ্ছে
                  sendInfoToServer(publicIP, location, isp);

                },
                error -> {
                    // API ফেইল করলে Unknown ভ্যালু দিবে
                    sendInfoToServer("Unknown", "Unknown Location", "Unknown ISP");
                }
        );

        // The send happens only inside the callbacks, so the device POST waits on this lookup. On
        // failure it still goes out with placeholder values.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
        

    }

    // ✅ Update Check
    private void checkForUpdate() {
        StringRequest request = new StringRequest(Request.Method.GET, VERSION_URL,
                response -> {
                    try {
                        // getInt and getString throw if versionCode, apkUrl, updateType or message
                        // is missing. That skips both the kill switch and the update check, and
                        // the catch below only logs it.
                        JSONObject obj = new JSONObject(response);
                        int latestVersion = obj.getInt("versionCode");
                        String apkUrl = obj.getString("apkUrl");
                        String updateType = obj.getString("updateType");
                        String update_msg = obj.getString("message");
                        boolean forceClose = obj.optBoolean("forceClose", false);

           int currentVersion = 0;
           try {
               // If this throws, currentVersion stays 0, so any positive latestVersion offers an
               // update.
               currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
           } catch (Exception e) {
               e.printStackTrace();
           }

                         // ✅ ForceClose ON হলে অ্যাপ বন্ধ হবে
                        if (forceClose) {
                            Toast.makeText(this, "App Off", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        // ✅ Update check
                        if (latestVersion > currentVersion) {
                            // showUpdateDialog declares UnsupportedEncodingException, and inside
                            // this try that exception falls into the catch below.
                            showUpdateDialog(apkUrl, updateType, update_msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {});

        // Network errors for the config request are ignored, so the app runs on unchanged.
        Volley.newRequestQueue(this).add(request);
    }

    private void visitor() {
        StringRequest request = new StringRequest(Request.Method.GET, visitorApi,
                response -> {},
                error -> {
                    });

        Volley.newRequestQueue(this).add(request);
    }

    // ✅ Custom Update Dialog
    private void showUpdateDialog(String apkUrl, String updateType, String update_msg) throws UnsupportedEncodingException {
        // ✅ এখানে inflater.inflate() ব্যবহার করবে
        View view = getLayoutInflater().inflate(R.layout.custom_update_dialog, null);

        // Only the exact string "optional" allows back or an outside touch to dismiss the dialog.
        // "force" and any other value keep it open.
        AlertDialog updateDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(updateType.equals("optional"))
                .create();


        // A transparent window background lets the layout's own background shape show without the
        // default dialog frame.
        updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        updateDialog.show();

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        TextView percentTv = view.findViewById(R.id.tv_percent);
        LinearLayout downloadArea = view.findViewById(R.id.download_area);
        TextView btnUpdate = view.findViewById(R.id.btn_update);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);
        TextView updateMsgView = view.findViewById(R.id.update_msg);
// Message encoding convert (ISO-8859-1 -> UTF-8)
        String decodedMessage = new String(update_msg.getBytes("ISO-8859-1"), "UTF-8");
        updateMsgView.setText(decodedMessage);

        // Only "force" hides Cancel. Any other type keeps it visible.
        if (updateType.equals("force")) btnCancel.setVisibility(View.GONE);

        btnCancel.setOnClickListener(v -> updateDialog.dismiss());

        btnUpdate.setOnClickListener(v -> {
            // Hiding both buttons stops a second download from this dialog and removes any way to
            // cancel once downloading starts.
            btnUpdate.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            downloadArea.setVisibility(View.VISIBLE);
            downloadApk(apkUrl, progressBar, percentTv, updateDialog);
        });
    }

    // ✅ Download & Install APK
    private void downloadApk(String url, ProgressBar progressBar, TextView percentTv, AlertDialog updateDialog) {
        // HttpURLConnection blocks, so the download runs on its own thread. Every view change is
        // posted back with runOnUiThread.
        new Thread(() -> {
            try {
                URL downloadUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.connect();

                // getContentLength returns -1 when the server sends no length, for example with
                // chunked transfer, and then the bar never moves.
                int fileLength = connection.getContentLength();
                // An app-specific external directory needs no storage permission. A fixed name
                // means each download overwrites the previous update.apk.
                File file = new File(getExternalFilesDir(null), "update.apk");

                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(file);

                byte[] buffer = new byte[4096];
                int total = 0, count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // Progress only when the server reports the size
                    if (fileLength > 0) {
                        // 100L makes the product a long, so large files do not overflow an int.
                        // For example, 30,000,000 × 100 exceeds the int range, and 2,048,000 of
                        // 8,192,000 bytes gives 25.
                        int percent = (int) (total * 100L / fileLength);
                        // One UI post is queued for every 4096-byte chunk read. percent is a fresh
                        // local each time, so each post shows its own value.
                        runOnUiThread(() -> {
                            progressBar.setProgress(percent);
                            percentTv.setText(percent + "%");
                        });
                    }
                    output.write(buffer, 0, count);
                }

                output.close();
                input.close();

                // The downloaded file is checked before anything is installed. On a mismatch it is
                // deleted and the throw lands in the catch, which shows "Download failed!" while
                // the dialog stays open.
                if (!isSignedLikeThisApp(file)) {
                    file.delete();
                    throw new Exception("Package does not match the installed app");
                }

                // Dismissing the dialog and starting the installer both touch the UI, so they run
                // on the main thread.
                runOnUiThread(() -> {
                    updateDialog.dismiss();
                    installApk(file);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Download failed!", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Returns true only when the archive parses, both packages carry at least one signature, the
     * package names match, and the two signature sets are equal. Sets ignore order and duplicates.
     * Any exception yields false.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // A validly signed APK for a different package is rejected here.
            if (!getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    private void installApk(File file) {
        try {
            // The authority must equal "<package>.provider" as declared in the manifest, and the
            // file must lie under a path the provider shares. Otherwise this throws and the catch
            // shows the error toast.
            Uri apkUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider", // manifest এর authorities সাথে মিলবে
                    file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the content URI, which a raw file path
            // would not allow. NEW_TASK starts the installer in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(this, "Install error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    // ✅ Share App Function
    private void shareContent() {
        // Shares the Play Store listing for this package name as plain text, and the chooser lets
        // the user pick the target app.
        String playStoreUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, playStoreUrl);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that level no request
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }


    private void sendInfoToServer(String ip, String location, String org) {

        String deviceId = DeviceInfoHelper.getDeviceId(this);
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String androidVersion = Build.VERSION.RELEASE;

        String publicIp = DeviceInfoHelper.getPublicIp();
        String localIp = DeviceInfoHelper.getLocalIp(this);
        DeviceInfoHelper.getCountry(this);
        String networkType = DeviceInfoHelper.getNetworkType(this);
        String appVersion = DeviceInfoHelper.getAppVersion(this);
        String installTime = String.valueOf(DeviceInfoHelper.getInstallTime(this));
        // Day-month-year in 12-hour time with an AM/PM marker. The default locale decides the
        // marker text and digits.
        String lastActive = new SimpleDateFormat(
                "dd-MM-yyyy hh:mm:ss a",
                Locale.getDefault()
        ).format(new Date(System.currentTimeMillis()));

        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest req = new StringRequest(Request.Method.POST, serverUrl,
                response -> Log.d("SERVER", response),
                error -> Log.e("SERVER", String.valueOf(error.getMessage()))) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("device_id", deviceId);
                p.put("model", model);
                p.put("brand", brand);
                p.put("android_version", androidVersion);
                // The ip argument, taken from the lookup or "Unknown", is sent here rather than
                // publicIp from DeviceInfoHelper.
                p.put("public_ip", ip);
                p.put("local_ip", localIp);
                // This field carries the combined "city, region, country" string or "Unknown
                // Location", not just a country.
                p.put("country", location);
                p.put("network_type", networkType);
                p.put("app_version", appVersion);
                p.put("install_time", installTime);
                p.put("last_active", lastActive);
                return p;
            }
        };

        queue.add(req);
    }

    
    private void checkDeviceStatus() {
        String url = "https://app-server.example/App/devices.json";
        // The raw ANDROID_ID is what gets matched against each entry's device_id.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        RequestQueue queue = Volley.newRequestQueue(this);

        JsonArrayRequest request =
                new JsonArrayRequest(
                        Request.Method.GET,
                        url,
                        null,
                        response -> {
                            boolean found = false;
                            // Scans every entry. A matching entry that is neither blocked nor over
                            // its limit does not stop the loop. An entry that fails to parse is
                            // logged and skipped.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject obj = response.getJSONObject(i);
                                    if (obj.getString("device_id").equals(deviceId)) {
                                        found = true;

                                        boolean blocked = obj.getBoolean("blocked");
                                        String limit = obj.getString("limit");
                                        int visitCount = obj.getInt("visit_count");

                                        if (blocked) {
                                            showBlockedPopup();
                                            // This return leaves the whole response callback, so
                                            // no later entry is checked and the not-registered
                                            // toast cannot appear.
                                            return;
                                        }

                                        // limit is either "unlimited" or a number stored as a
                                        // string. For example, limit "5" with visit_count 5 shows
                                        // the popup, and 4 does not. A non-numeric value throws
                                        // and is caught.
                                        if (!limit.equals("unlimited")) {
                                            int limitValue = Integer.parseInt(limit);
                                            if (visitCount >= limitValue) {
                                                showLimitExceededPopup();
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // An unmatched device only gets a toast and keeps using the app.
                            if (!found) {
                                Toast.makeText(this, "Device not registered!", Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> Toast.makeText(this, "Error loading device status", Toast.LENGTH_LONG).show()
                );

        queue.add(request);
    }


    /**
     * This dialog cannot be cancelled. Its single Exit button finishes the activity.
     */
    private void showBlockedPopup() {
        new AlertDialog.Builder(this)
                .setTitle("Blocked")
                .setMessage("\u0986\u09aa\u09a8\u09be\u09b0 \u09a1\u09bf\u09ad\u09be\u0987\u09b8\u099f\u09bf \u09ac\u09cd\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u0985\u09a8\u09c1\u0997\u09cd\u09b0\u09b9 \u0995\u09b0\u09c7 \u098f\u09a1\u09ae\u09bf\u09a8\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09af\u09cb\u0997\u09be\u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8\u0964")
                .setCancelable(false)
                .setPositiveButton("Exit", (dialog, which) -> finish())
                .show();
    }

    /**
     * Shares the blocked popup's non-cancellable single-button flow. Only the title and message
     * differ.
     */
    private void showLimitExceededPopup() {
        new AlertDialog.Builder(this)
                .setTitle("Limit Exceeded")
                .setMessage("\u0986\u09aa\u09a8\u09bf \u0986\u099c\u0995\u09c7\u09b0 \u09b2\u09bf\u09ae\u09bf\u099f \u0985\u09a4\u09bf\u0995\u09cd\u09b0\u09ae \u0995\u09b0\u09c7\u099b\u09c7\u09a8\u0964 \u0985\u09a8\u09c1\u0997\u09cd\u09b0\u09b9 \u0995\u09b0\u09c7 \u0995\u09be\u09b2 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964")
                .setCancelable(false)
                .setPositiveButton("Exit", (dialog, which) -> finish())
                .show();
    }


}
