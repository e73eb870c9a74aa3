package com.jallarex.tdown;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches the app under Robolectric against the stand-in server, whose data
 * stays in target/server-data between starts, and prints what the screen shows. With
 * -Dlink=... it then types that link into the Download tab and taps Download.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path data = AppHost.server(Paths.get("target/server-data"));
        MainActivity app = AppHost.launch(null).get();
        Path devices = data.resolve("app-server.example/App/devices.json");
        // The screen is read only once the server's devices.json contains this device's id. Any
        // read failure, such as the file not existing yet, counts as not there yet instead of
        // ending the run.
        AppHost.waitFor(() -> {
            try {
                return Files.readString(devices).contains(AppHost.deviceId);
            } catch (Exception e) {
                return false;
            }
        });
        AppHost.settle(1500);
        String link = System.getProperty("link");
        // Without -Dlink nothing is typed or clicked, so the output shows the screen as launched.
        if (link != null) {
            ((TextView) app.findViewById(R.id.urlInput)).setText(link);
            app.findViewById(R.id.downloadButton).performClick();
            AppHost.settle(1500);
        }

        TabLayout tabs = app.findViewById(R.id.tab_layout);
        ViewPager2 pager = app.findViewById(R.id.view_pager);
        // The title line gets " (closed)" when the activity is finishing, for example after a
        // dialog or check made it close itself.
        System.out.println("=== " + app.getSupportActionBar().getTitle() + (app.isFinishing() ? " (closed)" : ""));
        System.out.println("drawer header: " + ((TextView) app.findViewById(R.id.app_version)).getText());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Only the tab whose index equals the pager's current item is marked as shown.
            System.out.println("tab: " + tabs.getTabAt(i).getText() + (pager.getCurrentItem() == i ? " (shown)" : ""));
        }
        TextView input = app.findViewById(R.id.urlInput);
        System.out.println("link input: \"" + input.getText() + "\" (" + input.getHint() + ")");
        System.out.println("button: " + ((TextView) app.findViewById(R.id.downloadButton)).getText());
        System.out.println("history: " + ((ListView) app.findViewById(R.id.downloadsListView)).getAdapter().getCount() + " entries");
        // The latest dialog may already be dismissed, so it is printed only while isShowing is
        // true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder shown = new StringBuilder("dialog:");
            // Each id is looked up in the dialog, and an id missing from that dialog's layout
            // gives null. Nulls and empty texts are skipped, so the line lists only the texts
            // actually present, each after " | ".
            for (int id : new int[] {android.R.id.title, android.R.id.message, R.id.update_msg,
                    R.id.titleTextView, R.id.sizeTextView, R.id.videosize, R.id.adiosize}) {
                TextView view = dialog.findViewById(id);
                if (view != null && view.getText().length() > 0) shown.append(" | ").append(view.getText());
            }
            System.out.println(shown);
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Read again at the end, so the output includes any fields that later reports added to
        // this device.
        System.out.println("server records: " + Files.readString(devices));
    }
}
