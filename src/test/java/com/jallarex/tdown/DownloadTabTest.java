/*
 * Drives the Download tab through MainActivity as a user would, against the StubServer's media
 * API, whose data folder resetServer lays out anew before each test. Each test calls start, which
 * launches the app through AppHost and waits for the tab's ad settings. It then types links, taps
 * buttons and checks dialogs, toasts, the history list and the saved preferences. Server answers
 * arrive in real time, so most checks poll the main looper through AppHost.waitFor or
 * AppHost.toastShown instead of asserting at once.
 */
package com.jallarex.tdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Download tab's jobs, from the app's start, against the stand-in media API. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {
    /**
     * RED and BLUE differ only in their last digit, the video id that the media URLs checked below
     * reuse, as in media/7300000000000000001/video.mp4.
     */
    private static final String RED = "https://www.tiktok.com/@demo/video/7300000000000000001";
    private static final String BLUE = "https://www.tiktok.com/@demo/video/7300000000000000002";
    /**
     * Set anew by each start call, so after a second start these refer to the latest launch only.
     */
    private Path data;
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private DownloadFragment tab;

    /**
     * Starts the server once per JVM and restores its shipped data; resetData also draws a new
     * random deviceId, so a record left by an earlier test never matches this one.
     */
    @Before
    public void resetServer() throws Exception {
        data = AppHost.server(Paths.get("target/test-server-data"));
        AppHost.resetData(data);
    }

    /** Starts the app and waits until its ad settings have been read. */
    private void start(Intent intent, int clicksPerAd) {
        controller = AppHost.launch(intent);
        app = controller.get();
        // Picks the DownloadFragment among the activity's fragments; get() throws if the pager has
        // not created it yet.
        tab = (DownloadFragment) app.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadFragment).findFirst().get();
        // Passes only once clicksPerAd equals the expected value and an Admob log line exists. The
        // result is not asserted: with a wrong clicksPerAd the call just returns after ten seconds
        // and the test's own checks fail later.
        AppHost.waitFor(() -> tab.clicksPerAd == clicksPerAd && ShadowLog.getLogsForTag("Admob").size() > 0);
    }

    private EditText input() {
        return app.findViewById(R.id.urlInput);
    }

    private ListView history() {
        return app.findViewById(R.id.downloadsListView);
    }

    /**
     * Only fills the field and clicks; whatever the tap leads to comes later, so callers wait for
     * it.
     */
    private void tapDownload(String link) {
        input().setText(link);
        app.findViewById(R.id.downloadButton).performClick();
    }

    /** Fetches {@code link} and returns the details dialog. */
    private Dialog fetch(String link) {
        // The dialog that was newest before the tap, so the wait below cannot pass on a details
        // dialog left from an earlier fetch.
        Dialog before = ShadowDialog.getLatestDialog();
        tapDownload(link);
        // A newer dialog that has a title view is the details dialog, not an alert such as the
        // offline or ad blocker one.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.titleTextView) != null));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A missing id gives null from findViewById and then a NullPointerException at getText.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Needs clicksPerAd 3, the value the shipped config.json gives.
     */
    @Test
    public void fetchShowsTheVideosDetailsAndSavesItInHistory() {
        start(null, 3);
        Dialog details = fetch(RED);
        assertEquals("Red square with a tone", text(details, R.id.titleTextView));
        // The total is shown in MB with two decimals and each stream in KB with one, as the
        // server's data for RED yields them.
        assertEquals("Size: 0.01 MB", text(details, R.id.sizeTextView));
        assertEquals("6.7 KB", text(details, R.id.videosize));
        assertEquals("4.3 KB", text(details, R.id.adiosize));
        assertEquals(1, history().getAdapter().getCount());
        // History lives in the downloads preferences under the key downloads; only the link and
        // the cover URL are looked for in the stored text, not its format.
        String saved = app.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("downloads", "");
        assertTrue(saved.contains(RED) && saved.contains("https://media-api.example/App/media/7300000000000000001/cover.png"));
    }

    @Test
    public void fetchErrorsAreReported() throws Exception {
        start(null, 3);
        // Whitespace alone counts as no URL and is refused before any request.
        tapDownload("  ");
        assertTrue(AppHost.toastShown("Please enter a valid URL"));

        // A video id that the media API's data does not know.
        tapDownload("https://www.tiktok.com/@demo/video/123");
        assertTrue(AppHost.toastShown("Video not found"));

        // Overwriting the media API's settings.json token changes the server's answer to the next
        // fetch; the app must report the format error and add nothing to history.
        Files.writeString(data.resolve("media-api.example/settings.json"), "{\"token\": \"rotated\"}");
        tapDownload(RED);
        assertTrue(AppHost.toastShown("Invalid response format."));
        assertEquals(0, history().getAdapter().getCount());

        // With no active network the tap shows the offline alert and disables the download button
        // instead of fetching.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapDownload(RED);
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(app.findViewById(R.id.downloadButton).isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog delivers a button click through a handler message, so the looper has to run
        // before the button is enabled again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.findViewById(R.id.downloadButton).isEnabled());
    }

    @Test
    public void playAndMusicOpenThePlayerOnTheServersFiles() {
        start(null, 3);
        // BLUE, so the media URLs checked below carry its id ending in 2.
        Dialog details = fetch(BLUE);
        details.findViewById(R.id.playButton).performClick();
        assertEquals("https://media-api.example/App/media/7300000000000000002/video.mp4", playing());
        // playing() reads the newest dialog, so this second check sees the music player, not the
        // video one.
        details.findViewById(R.id.musicButton).performClick();
        assertEquals("https://media-api.example/App/media/7300000000000000002/music.mp3", playing());
    }

    private static String playing() {
        // The PlayerView is found as the parent of ExoPlayer's content frame in the newest dialog;
        // its player's current item gives the URI being played.
        PlayerView view = (PlayerView) ShadowDialog.getLatestDialog()
                .findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame).getParent();
        return view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void downloadsGoToTheDownloadManagerAndReportTheOutcome() {
        start(null, 3);
        Dialog details = fetch(RED);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // The video button queues a DownloadManager request for the server's video.mp4 under the
        // title checked next.
        details.findViewById(R.id.videodawnload).performClick();
        DownloadManager.Request video = latestRequest(manager);
        assertEquals("https://media-api.example/App/media/7300000000000000001/video.mp4", shadowOf(video).getUri().toString());
        assertEquals("videotiktokshitol.mp4", shadowOf(video).getTitle().toString());
        // A Downloading alert stays up while the request runs.
        assertEquals("Downloading...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Setting the request's status is what the app's checks of the DownloadManager see, so the
        // completion toast can follow within the wait.
        shadowOf(video).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(AppHost.toastShown("Download completed"));

        details.findViewById(R.id.adiodawonload).performClick();
        DownloadManager.Request music = latestRequest(manager);
        assertEquals("musictiktok.mp3", shadowOf(music).getTitle().toString());
        shadowOf(music).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(AppHost.toastShown("Download failed"));
        // After a failure the progress alert must be closed as well.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Cancelled from its notification: the download's row is gone
        details.findViewById(R.id.videodawnload).performClick();
        // Request ids run from 0, so the one just queued is count - 1; removing it from the
        // manager is what a cancel from the notification does.
        long cancelled = shadowOf(manager).getRequestCount() - 1;
        manager.remove(cancelled);
        assertTrue(AppHost.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));

        // Ends after the app has closed; the poller must not reach for the gone activity
        details.findViewById(R.id.videodawnload).performClick();
        // The activity is gone before this last download ends, which is request cancelled + 1; a
        // second of looper time then lets the app's poller see the success, and the test passes
        // only if nothing throws.
        controller.pause().stop().destroy();
        shadowOf(shadowOf(manager).getRequest(cancelled + 1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The DownloadManager numbers its downloads from 0. */
    private static DownloadManager.Request latestRequest(DownloadManager manager) {
        // With three requests queued the count is 3 and the latest is request 2.
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    @Test
    public void historyIsNewestFirstSurvivesRestartAndRowsLoadOrDelete() {
        start(null, 3);
        // Two fetches give two history rows, BLUE saved last.
        fetch(RED).dismiss();
        fetch(BLUE).dismiss();

        // A second launch in the same test reads the rows back from preferences; the newest, BLUE,
        // must come first.
        start(null, 3);
        ListView list = history();
        assertEquals(2, list.getAdapter().getCount());
        // No view to reuse is passed, so row 0 is inflated and bound afresh.
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("Blue square with a higher tone", ((TextView) first.findViewById(R.id.videoTitle)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.downloadTime)).getText().toString().startsWith("Downloaded on: "));
        ImageView thumbnail = first.findViewById(R.id.videoThumbnail);
        // The cover loads from the server in real time; the wait ends only once a BitmapDrawable
        // 32 pixels wide is in the view.
        assertTrue(AppHost.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 32));

        // The bind's check of the title runs before one draw, not before every later one
        TextView showMore = first.findViewById(R.id.showMore);
        // Two pre-draw passes with showMore made visible in between: had the bind's listener
        // stayed registered, the second pass could change it again; still VISIBLE shows it ran
        // only for the first.
        android.view.ViewTreeObserver frames = first.findViewById(R.id.videoTitle).getViewTreeObserver();
        frames.dispatchOnPreDraw();
        showMore.setVisibility(android.view.View.VISIBLE);
        frames.dispatchOnPreDraw();
        assertEquals(android.view.View.VISIBLE, showMore.getVisibility());

        // Tapping a row puts its link back into the input.
        first.performClick();
        assertEquals(BLUE, input().getText().toString());

        first.findViewById(R.id.optionsMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the delete item instead of tapping the shown
        // menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        assertTrue(AppHost.toastShown("Download deleted"));
        // The row leaves both the list and the saved text, leaving only RED.
        assertEquals(1, list.getAdapter().getCount());
        String saved = app.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("downloads", "");
        assertTrue(saved.contains(RED) && !saved.contains(BLUE));
    }

    @Test
    public void pasteIconTakesOnlyTikTokLinks() {
        start(null, 3);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Text holding a link to another site is refused and the input stays empty.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "see https://example.com/x"));
        tapPasteIcon();
        assertTrue(AppHost.toastShown("Not a valid TikTok link!"));
        assertEquals("", input().getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("link", RED));
        tapPasteIcon();
        assertTrue(AppHost.toastShown("TikTok link pasted!"));
        assertEquals(RED, input().getText().toString());

        // A clip holding only a URI and no text is refused too. The latest toast is read directly,
        // since toastShown would pass at once on the same message shown earlier.
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/external/images/1")));
        tapPasteIcon();
        assertEquals("Not a valid TikTok link!", ShadowToast.getTextOfLatestToast());
        assertEquals(RED, input().getText().toString());
    }

    private void tapPasteIcon() {
        // The event uses the input's right coordinate minus two pixels at half its height, the
        // spot of the paste icon at the field's end.
        EditText input = input();
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent; the paste icon reacts to the up event at that spot.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, input.getRight() - 2, input.getHeight() / 2f, 0);
        input.dispatchTouchEvent(up);
        // Returns the event to MotionEvent's pool once dispatched.
        up.recycle();
    }

    @Test
    public void sharedTextFillsTheInput() {
        // A text/plain ACTION_SEND with the link in EXTRA_TEXT, as a share from another app, fills
        // the input at start.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, BLUE), 3);
        assertEquals(BLUE, input().getText().toString());
    }

    @Test
    public void adBlockerCheckNeedsALoadedAdAndAdsShowEveryClicksPerAd() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The app starts offline, so its ad cannot load; the network is back before the tap so
        // that the tap gets past the offline check to the ad check.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        app = AppHost.launch(null).get();
        shadowOf(network).setActiveNetworkInfo(online);
        tapDownload(RED);
        // Without a loaded ad the tab shows the ad blocker alert and refuses to fetch.
        assertEquals("Ad Blocker Detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(AppHost.toastShown("Ad not loaded. Cannot fetch video link."));

        // With clicks_per_ad at 2, start waits for that value; the first fetch shows no
        // interstitial and the second shows one.
        AppHost.config(data, "{\"clicks_per_ad\": 2}");
        start(null, 2);
        fetch(RED).dismiss();
        assertEquals(0, interstitialsShown());
        fetch(BLUE).dismiss();
        assertEquals(1, interstitialsShown());
    }

    private static long interstitialsShown() {
        // Counts the log lines under the Ads tag that start with Interstitial ad shown.
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("Interstitial ad shown")).count();
    }

    @Test
    public void unreadableAdSettingsFallBackToDefaults() throws Exception {
        // Without config.json the settings request fails; the tab keeps its defaults, ad blocker
        // off and ads on, and fetching still works.
        Files.delete(data.resolve("app-server.example/App/Admin/data/config.json"));
        start(null, 3);
        assertTrue(AppHost.toastShown("Failed to load ad settings. Using default."));
        assertFalse(tab.Adblocker);
        assertTrue(tab.adEnabled);
        fetch(RED);

        // The answers to the settings and a fetch come after the app has closed
        synchronized (StubServer.ANSWERING) {
            // Drops the earlier launch's logs, so the Admob condition in start cannot be met from
            // them.
            ShadowLog.clear();
            // start cannot succeed while answers are held, so it returns after its ten seconds
            // with tab already set to this launch's fragment.
            start(null, 3);
            tapDownload(BLUE);
            tapDownload("https://www.tiktok.com/@demo/video/123");
            controller.pause().stop().destroy();
        }
        // The held answers now reach the destroyed tab; the test passes if they are handled
        // without throwing.
        assertTrue(AppHost.waitFor(() -> !tab.Adblocker));
        AppHost.settle(500); // the fetch's answers
    }
}
