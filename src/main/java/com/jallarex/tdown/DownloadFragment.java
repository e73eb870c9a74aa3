/*
 * Lets the user enter, paste or share a video link and sends it to a remote API. On success it
 * records the link in a history list and opens a dialog with preview and download buttons.
 * Downloads go to the system DownloadManager, whose row is polled on the main thread to drive a
 * progress bar. The history is one ArrayList shared by the adapter and the add and delete paths,
 * and it is stored as Gson JSON in SharedPreferences after every change. Fetching can be gated on
 * a loaded interstitial ad; the gate and the ad interval are set asynchronously from a settings
 * request, so the first clicks may run under the defaults.
 */
package com.jallarex.tdown;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the views, the history list and the ad flags as fields shared by the click handlers and by
 * the asynchronous Volley, ads and DownloadManager callbacks, all of which run on the main thread.
 */
public class DownloadFragment extends Fragment {

    private EditText urlInput;
    private TextView downloadButton;
    private ListView downloadsListView;
    private RequestQueue requestQueue;
    /**
     * Backs the saved history; it must be assigned before loadDownloads reads it in onCreateView.
     */
    private SharedPreferences sharedPreferences;
    private static final String TAG = "AdBlockDetection";
    private InterstitialAd mInterstitialAd;
    NativeAd nativeAd;
    private DownloadAdapter adapter;
    /**
     * Shared by every fetchVideoLink call, which resets its message to "Fetching video..." each
     * time; both the success and the error callbacks dismiss it.
     */
    private ProgressDialog progressDialog; // ProgressDialog instance
    /**
     * The history lives under the key "downloads" in a private preferences file that is also named
     * "downloads"; the two constants hold the same text but name different things.
     */
    private static final String KEY_DOWNLOADS = "downloads";
    private static final String PREF_NAME = "downloads";
    /**
     * History, newest first; this list is handed to the adapter, and saveDownload and
     * removeDownload change it, then persist it and refresh the view.
     */
    private ArrayList<DownloadItem> downloadList;
    private static final int MANAGE_STORAGE_PERMISSION_CODE = 101;
    private static final int STORAGE_PERMISSION_CODE = 100;
    private AdView adView;

    private int clickCounter = 0;
    private static final int AD_FREQUENCY = 3;
    /**
     * Counts download clicks that passed the ad gate; it is reset to 0 each time it reaches
     * clicksPerAd while the gate is active.
     */
    private int clickCount = 0; // To count user clicks
    /**
     * Set true by onAdLoaded; while Adblocker is true, a false value here blocks every fetch.
     */
    private boolean isAdLoaded = false; // Flag to check if ad is loaded
    boolean adEnabled = true; // Default to enabled

    /**
     * Interstitial interval, replaced by "clicks_per_ad" from the settings response once that
     * response arrives.
     */
    int clicksPerAd = AD_FREQUENCY; // Default to 3 clicks
    /**
     * Whether fetching requires a loaded interstitial. It starts true, takes "ad_blocker" from the
     * settings response, and becomes false on a failed or malformed response.
     */
    boolean Adblocker = true;

    /**
     * Order matters: the views and preferences are bound first because setUpPasteIcon,
     * loadDownloads and handleIncomingIntent use them, and the adapter is built only after
     * downloadList is loaded. Ad loading and the settings request start here and finish later, so
     * an early click can still see the default flags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        urlInput = view.findViewById(R.id.urlInput);
        downloadButton = view.findViewById(R.id.downloadButton);
        downloadsListView = view.findViewById(R.id.downloadsListView);
        sharedPreferences = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Initialize UI components
        setUpPasteIcon();

        // Initialize Volley RequestQueue
        requestQueue = Volley.newRequestQueue(requireContext());

        // Load saved downloads
        downloadList = loadDownloads();

        // Initialize ProgressDialog
        progressDialog = new ProgressDialog(getActivity());
        // Created once per view and reused by every fetch; it is not cancelable, so only the
        // request callbacks close it.
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // Handle incoming intent
        handleIncomingIntent();

        // Starts an asynchronous load; isAdLoaded stays false until it succeeds, so with Adblocker
        // true any download click made before then gets the ad-blocker alert.
        loadInterstitialAd();
        // The completion listener does nothing, so nothing here waits for initialization to
        // finish.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Initialize AdView
        adView = view.findViewById(R.id.adView);
        // The banner loads on its own; no listener is set, so its outcome affects nothing else in
        // this code.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Replaces the identical listener that setUpPasteIcon installed above; only one touch
        // listener is kept per view.
        urlInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Compares the raw touch x with the right edge minus the width of the end
                    // drawable, which is index 2 of getCompoundDrawables (left, top, right,
                    // bottom). The field must have a right drawable, or this line throws.
                    if (event.getRawX() >= (urlInput.getRight() - urlInput.getCompoundDrawables()[2].getBounds().width())) {
                        // Right drawable clicked
                        ClipboardManager clipboard = ContextCompat.getSystemService(getActivity(), ClipboardManager.class);
                        if (clipboard != null && clipboard.hasPrimaryClip()) {
                            ClipData clip = clipboard.getPrimaryClip();
                            if (clip != null && clip.getItemCount() > 0) {
                                // Only text containing "tiktok.com" is accepted. A clip item
                                // without text, such as an image, reads as "null".
                                String pastedText = String.valueOf(clip.getItemAt(0).getText());
                                if (pastedText.contains("tiktok.com")) { // Check for TikTok link
                                    urlInput.setText(pastedText);
                                    Toast.makeText(getActivity(), "TikTok link pasted!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "Not a valid TikTok link!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                return false; // Return false to allow default behavior
            }
        });
        // Uses its own Volley queue; its callback overwrites adEnabled, clicksPerAd and Adblocker
        // whenever it arrives.
        fetchAdSettingsFromServer();

        // The delete callback goes to removeDownload; the click callback loads that item's URL
        // into the input.
        adapter = new DownloadAdapter(requireContext(), downloadList, new DeleteListener() {
            @Override
            public void onDelete(DownloadItem item) {
                removeDownload(item);// Call the delete method
            }
        }, new DownloadClickListener() {
            @Override
            public void onDownloadItemClicked(String url) {
                // Load the video URL into the EditText
                urlInput.setText(url);
                urlInput.setSelection(url.length());  // Set cursor to the end
                Toast.makeText(getActivity(), "Link loaded into input", Toast.LENGTH_SHORT).show();
            }
        });
        downloadsListView.setAdapter(adapter);

        // Handle download button click
        downloadButton.setOnClickListener(v -> {

            // Checks run in order: network first, then a non-empty trimmed URL, then the ad gate.
            // A blocked click returns before clickCount changes, so it never counts toward an
            // interstitial.
            if (isInternetAvailable()) {
                // Proceed with download logic
                String videoUrl = urlInput.getText().toString().trim();
                if (!TextUtils.isEmpty(videoUrl)) {
                    if (Adblocker) {
                        if (isAdLoaded) {
                            // Fetch video link only if ad is loaded
                            fetchVideoLink(videoUrl);
                        } else {
                            showAdBlockerAlert(); // Show alert if ad failed to load
                            Toast.makeText(getActivity(), "Ad not loaded. Cannot fetch video link.", Toast.LENGTH_LONG).show();
                            return; // Exit if ad is blocked
                        }
                    } else {
                        // Ad-block check is disabled
                        fetchVideoLink(videoUrl);
                    }

                    // With clicksPerAd at 3, clicks 1 and 2 show nothing. On click 3, 3 % 3 == 0,
                    // so the ad shows; then 3 >= 3 resets the count to 0 and loads the next
                    // interstitial. When Adblocker is false the count still increments, but the
                    // block below is skipped and the count is not reset.
                    clickCount++; // Increment click count

                    // The fetch has already been queued at this point, so showing the ad does not
                    // delay the request.
                    if (Adblocker && isAdLoaded && mInterstitialAd != null) {


                        // Show interstitial ad every 'clicksPerAd' clicks
                        if (clickCount % clicksPerAd == 0) {
                            mInterstitialAd.show(getActivity());
                        }

                        if (clickCount >= clicksPerAd) {
                            clickCount = 0; // Reset count and load the next ad
                            loadInterstitialAd();
                        }
                    }
                } else {
                    Toast.makeText(requireContext(), "Please enter a valid URL", Toast.LENGTH_SHORT).show();
                }
            } else {
                // No internet connection
                new AlertDialog.Builder(requireContext())
                        .setTitle("No Internet Connection")
                        .setMessage("You need an internet connection to download. Would you like to go to the settings?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // Redirect to Wi-Fi settings
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        })
                        .setNegativeButton("No", (dialog, which) -> {
                            // Close the dialog
                            dialog.dismiss();
                        })
                        .setOnDismissListener(dialog -> downloadButton.setEnabled(true))
                        .show();

                // The button stays off while the dialog is open; closing it enables the button.
                downloadButton.setEnabled(false); // Disable button to prevent further attempts
            }
        });

        // Taps on list rows load that entry's URL into the input; entries with a null or empty URL
        // are ignored.
        downloadsListView.setOnItemClickListener((parent, view1, position, id) -> {
            DownloadItem clickedItem = downloadList.get(position);
            if (clickedItem.getVideoUrl() != null && !clickedItem.getVideoUrl().isEmpty()) {
                // Load the clicked URL into the EditText
                urlInput.setText(clickedItem.getVideoUrl());

                urlInput.setSelection(urlInput.getText().length());  // Move cursor to the end of the text

                // Show a Toast to indicate the item was loaded
                Toast.makeText(requireContext(), "Link loaded into input", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Reads the hosting activity's launch intent, so text shared to the app with ACTION_SEND
     * prefills the input; any other action leaves the input untouched. It runs each time the view
     * is created.
     */
    private void handleIncomingIntent() {
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_TEXT)) {
            String url = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (url != null) {
                urlInput.setText(url); // Set URL to EditText
            } else {
                Toast.makeText(getActivity(), "No shared text received", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Method to check if the device is connected to the internet
    private boolean isInternetAvailable() {
        // Returns false when there is no active network or that network is not connected; the
        // connectivity service is dereferenced without a null check.
        ConnectivityManager connectivityManager = ContextCompat.getSystemService(getActivity(), ConnectivityManager.class);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Posts the entered link to the media API; on success it records the link in the history and
     * opens the details dialog. The link travels in the query string, not the body (which is
     * null), so Uri.encode escapes characters such as & and ? that would otherwise split it into
     * extra parameters.
     */
    private void fetchVideoLink(String url) {
        // API URL
        String apiUrl = "https://media-api.example/App/api/tikd.php?token=api_token&tik_url=" + Uri.encode(url);

        // Show the ProgressDialog before making the request
        if (progressDialog != null) {
            progressDialog.setMessage("Fetching video...");
            progressDialog.show();
        }

        // Use Volley to send a request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, apiUrl, null,
                response -> {
                    if (!isAdded()) return; // Detached (the activity was closed): no screen to show on
                    // The response must carry both "msg" and "data", and data must hold all nine
                    // strings read below. getString throws JSONException on any missing key, which
                    // lands in the catch and shows a parse error instead of the dialog.
                    try {
                        // Check if response is valid and if necessary fields exist
                        if (response != null && response.has("msg") && response.has("data")) {
                            // Get the "data" object
                            JSONObject data = response.getJSONObject("data");

                            // Extract fields from the data object
                            String title = data.getString("title");
                            String cover = data.getString("cover");
                            String play = data.getString("play");
                            // Passed on raw; showVideoDetailsDialog parses it as a byte count.
                            String size = data.getString("size");
                            String music = data.getString("music");
                            String video_download = data.getString("video_download");
                            String video_size = data.getString("video_size");
                            String music_download = data.getString("music_download");
                            String music_size = data.getString("music_size");

                            // Save download info
                            saveDownload(title, urlInput.getText().toString(), cover);

                            // Show a dialog with the fetched video details
                            showVideoDetailsDialog(title, cover, play, size, music, video_download, music_download, music_size, video_size);

                        } else {
                            // Handle case when the response structure is not valid
                            Toast.makeText(getActivity(), "Invalid response format.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Handle JSON parsing errors
                        Toast.makeText(getActivity(), "Error parsing response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        // Dismiss the ProgressDialog if it's still showing
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // The finally block runs after a success, an invalid format and a
                            // parse error alike, so each of those outcomes closes the dialog.
                            progressDialog.dismiss();
                        }
                    }
                }, error -> {
            if (!isAdded()) return; // Detached (the activity was closed): no screen to show on
            // Handle network errors
            String errorMessage = "Error fetching video";
            // A 404 status maps to "Video not found" and a timeout maps to a retry hint. Any other
            // failure, including one with no response at all, keeps the generic message.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                errorMessage = "Video not found";
            } else if (error instanceof TimeoutError) {
                errorMessage = "Request timed out. Please try again later.";
            }

            // Show error toast
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();

            // Dismiss the ProgressDialog if it's still showing
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });

        // Add the request to the RequestQueue
        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Shows the fetched details: title, cover, size in MB, two preview buttons and two download
     * buttons. size must be a decimal integer string, because Long.parseLong throws
     * NumberFormatException otherwise; video_size and music_size are shown exactly as received.
     */
    private void showVideoDetailsDialog(String title, String cover, String playUrl, String size, String musicUrl,
                                        String video_download, String music_download, String music_size, String video_size) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_video_details, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme); // Use custom theme
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
        ImageView img = dialogView.findViewById(R.id.coverImageView);
        TextView sizeTextView = dialogView.findViewById(R.id.sizeTextView);
        Button playButton = dialogView.findViewById(R.id.playButton);
        Button musicButton = dialogView.findViewById(R.id.musicButton);
        Button videoDownloadButton = dialogView.findViewById(R.id.videodawnload);
        Button musicDownloadButton = dialogView.findViewById(R.id.adiodawonload);

        TextView videoSizeText = dialogView.findViewById(R.id.videosize);
        TextView musicSizeText = dialogView.findViewById(R.id.adiosize);

        videoSizeText.setText(video_size);
        musicSizeText.setText(music_size);

        // The size is given in bytes
        long sizeInBytes = Long.parseLong(size);

        // Convert the size to MB
        double sizeInMB = sizeInBytes / (1024.0 * 1024.0);

        // Set the video title and size in MB
        titleTextView.setText(title);
        // Example: size "5242880" gives 5242880 / 1048576 = 5.00 MB. String.format uses the
        // default locale, so the decimal separator can be a comma.
        sizeTextView.setText("Size: " + String.format("%.2f MB", sizeInMB));

        // Picasso shows the launcher icon until the cover image loads.
        Picasso.get()
                .load(cover)
                .placeholder(R.mipmap.ic_launcher)
                .into(img);

        playButton.setOnClickListener(v -> playMedia(playUrl));
        musicButton.setOnClickListener(v -> playMedia(musicUrl));

        // Set onClickListeners for download buttons
        videoDownloadButton.setOnClickListener(v -> handleDownload("https://media-api.example/"+video_download, "videotiktokshitol.mp4"));
        // Both download paths from the response are relative and get the API host prefixed. Each
        // kind always uses the same file name, so every video and every audio track is requested
        // to one fixed path in Downloads.
        musicDownloadButton.setOnClickListener(v -> handleDownload("https://media-api.example/"+music_download, "musictiktok.mp3"));

        dialog.show();
    }


    /**
     * Releases the native ad, if one is held, before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Enqueues the file with DownloadManager and shows a blocking dialog with a bar. It then polls
     * this download's row every half second to move the bar and to close the dialog when the
     * download ends.
     */
    private void handleDownload(String url, String fileName) {
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager != null) {
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setTitle(fileName);
            request.setDescription("Downloading " + fileName);
            // The system notification shows while the download runs and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves to the shared Downloads folder under fileName.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // Show progress dialog
            AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(getActivity());
            progressDialogBuilder.setTitle("Downloading...");
            progressDialogBuilder.setCancelable(false);

            // A horizontal bar from 0 to 100 is the dialog's only content; the poller sets its
            // percentage.
            ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressDialogBuilder.setView(progressBar);
            // This local dialog shadows the ProgressDialog field; the poller below closes this
            // one, not the field.
            AlertDialog progressDialog = progressDialogBuilder.create();
            progressDialog.show();

            // Start the download
            long downloadId = downloadManager.enqueue(request);

            // Poll download progress on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // Re-posts itself every 500 ms until the download reports SUCCESSFUL or FAILED, is
            // removed (for one, cancelled from its notification) or the fragment is detached.
            Runnable progressUpdater = new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return; // The activity, and the dialog with it, are gone
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // Queries only this download's row, selected by its id.
                    Cursor cursor = downloadManager.query(query);

                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusIndex);

                        int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                        // Example: 2500000 of 10000000 bytes gives 2500000 * 100L / 10000000 = 25.
                        // The 100L makes the multiplication long, so it cannot overflow int before
                        // the division.
                        int downloadedBytes = cursor.getInt(bytesDownloadedIndex);
                        int totalBytes = cursor.getInt(totalBytesIndex);

                        // Skips the update while the total is zero or negative, which also avoids
                        // dividing by zero; the bar keeps its last value meanwhile.
                        if (totalBytes > 0) {
                            int progress = (int) ((downloadedBytes * 100L) / totalBytes);
                            progressBar.setProgress(progress); // Update the progress bar
                        }

                        // Only SUCCESSFUL and FAILED end the loop; pending, running and paused
                        // rows fall through, close the cursor and reschedule.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Download completed
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "Download completed", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return; // Stop updating
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // Download failed
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return; // Stop updating
                        }
                        cursor.close();
                    } else {
                        // No row: the download was removed
                        if (cursor != null) cursor.close();
                        progressDialog.dismiss();
                        return; // Stop updating
                    }

                    // Continue to check progress periodically
                    handler.postDelayed(this, 500); // Check every half second
                }
            };

            // The first check runs on the next main-loop pass, after the dialog has been shown.
            handler.post(progressUpdater); // Start checking progress
        } else {
            Toast.makeText(getActivity(), "DownloadManager not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a fresh player for each call and shows it in a dialog. Playback starts once the media
     * is ready, and dismissing the dialog releases that player.
     */
    private void playMedia(String mediaUrl) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(requireContext()).build();
        MediaItem mediaItem = MediaItem.fromUri(mediaUrl);

        // Set the media item
        player.setMediaItem(mediaItem);


        player.prepare(); // Prepare the player

        // Start playback
        player.setPlayWhenReady(true);

        // Create a dialog for displaying the video
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        PlayerView playerView = new PlayerView(requireContext());
        playerView.setPlayer(player);
        builder.setView(playerView);

        // Handle dialog dismissal to release player
        builder.setOnDismissListener(dialog -> player.release());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Inserts the entry at index 0 so the newest fetch comes first, then writes the whole list and
     * refreshes the view. The timestamp uses a 12-hour clock with an AM/PM marker in the default
     * locale. Repeated fetches of one link add separate entries.
     */
    private void saveDownload(String title, String videoUrl, String thum) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
        String currentDateAndTime = sdf.format(new Date());

        DownloadItem newDownload = new DownloadItem(title, currentDateAndTime, videoUrl, thum);
        downloadList.add(0, newDownload);
        saveDownloads();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the saved history, or an empty list when the key is absent or the JSON parses to
     * null. The anonymous TypeToken subclass keeps the element type, so Gson builds DownloadItem
     * objects rather than maps.
     */
    private ArrayList<DownloadItem> loadDownloads() {
        String json = sharedPreferences.getString(KEY_DOWNLOADS, "");
        if (json.isEmpty()) {
            return new ArrayList<>();
        } else {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<DownloadItem>>() {
            }.getType();
            ArrayList<DownloadItem> downloads = gson.fromJson(json, type);
            return downloads != null ? downloads : new ArrayList<>();
        }
    }

    /**
     * Rewrites the entire list as one JSON string; apply writes it asynchronously, so the
     * in-memory list is current while the write is pending.
     */
    private void saveDownloads() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(downloadList);
        editor.putString(KEY_DOWNLOADS, json);
        editor.apply();
    }

    /**
     * DownloadItem does not override equals, so remove matches by identity. The item passed in
     * must be the same object held in downloadList, and only its first occurrence is removed.
     */
    public void removeDownload(DownloadItem item) {
        downloadList.remove(item);
        saveDownloads();
        adapter.notifyDataSetChanged();
        Toast.makeText(requireContext(), "Download deleted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes one snapshot of a download's row and logs either its percentage while running or a
     * line on completion; it does not reschedule itself.
     */
    private void trackDownloadProgress(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);

        // A missing row logs nothing; the cursor is closed either way.
        if (cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int progressIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            int status = cursor.getInt(statusIndex);
            int progress = cursor.getInt(progressIndex);
            int totalBytes = cursor.getInt(totalBytesIndex);

            if (status == DownloadManager.STATUS_RUNNING) {
                // Example: 300 of 1200 bytes logs 25%.
                int downloadProgress = (int) ((progress * 100L) / totalBytes);
                Log.d("Download Progress", "Progress: " + downloadProgress + "%");
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Log.d("Download Status", "Download complete");
            }
        }
        cursor.close();
    }

    /**
     * Installs the clipboard paste on the input's right drawable. An ACTION_UP over that drawable
     * pastes the first clip item when its text contains "tiktok.com" and shows a rejection toast
     * otherwise.
     */
    public void setUpPasteIcon() {
        urlInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (urlInput.getRight() - urlInput.getCompoundDrawables()[2].getBounds().width())) {
                        // Right drawable clicked
                        ClipboardManager clipboard = ContextCompat.getSystemService(getActivity(), ClipboardManager.class);
                        if (clipboard != null && clipboard.hasPrimaryClip()) {
                            ClipData clip = clipboard.getPrimaryClip();
                            if (clip != null && clip.getItemCount() > 0) {
                                String pastedText = String.valueOf(clip.getItemAt(0).getText());
                                if (pastedText.contains("tiktok.com")) { // Check for TikTok link
                                    urlInput.setText(pastedText);
                                    Toast.makeText(getActivity(), "TikTok link pasted!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "Not a valid TikTok link!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                return false; // Return false to allow default behavior
            }
        });
    }

    // Load Interstitial Ad
    private void loadInterstitialAd() {
        // Requests a new interstitial. On success it replaces mInterstitialAd and sets isAdLoaded;
        // on failure it only logs, leaving both fields as they were.
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(getContext(), "ca-app-pub-3940256099942544/1033173712", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd; // Store the loaded ad
                        isAdLoaded = true; // Set ad loaded flag
                        Log.d("Admob", "Interstitial Ad loaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("Admob", "Failed to load interstitial ad: " + loadAdError.getMessage());
                    }
                });
    }

    // Method to show the interstitial ad
    private void showInterstitialAd() {
        // Shows the held interstitial if one has loaded and does nothing otherwise.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(getActivity());
        }
    }

    // Show an alert dialog if ad is blocked
    private void showAdBlockerAlert() {
        // The dialog is not cancelable, so only OK closes it; it does not retry the ad load.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Ad Blocker Detected")
                .setMessage("It seems like you are using an ad blocker. Please disable it to support our app.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss(); // Dismiss the dialog
                    }
                });
        builder.show(); // Show the dialog
    }

    /**
     * GETs the settings JSON from MainActivity.VERSION_URL and stores "ad_enabled",
     * "clicks_per_ad" and "ad_blocker" in the fields the download button reads. A network error
     * resets all three to enabled, 3 clicks and no gate, and shows a toast only while the fragment
     * is attached.
     */
    private void fetchAdSettingsFromServer() {
        String url = MainActivity.VERSION_URL; // Ad settings endpoint

        // Create a Volley request queue
        RequestQueue queue = Volley.newRequestQueue(requireContext());

        // Create a JSON object request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    // The keys are read in order. If a later key is missing, the catch overwrites
                    // the earlier ones too, so a partial response falls back to the defaults as a
                    // whole.
                    try {
                        // Parse the JSON response
                        adEnabled = response.getBoolean("ad_enabled");
                        clicksPerAd = response.getInt("clicks_per_ad");
                        Adblocker = response.getBoolean("ad_blocker");
                    } catch (JSONException e) {
                        // Handle parsing errors
                        e.printStackTrace();
                        adEnabled = true;
                        clicksPerAd = AD_FREQUENCY;
                        Adblocker = false;
                    }
                },
                error -> {
                    // Handle server/network errors
                    adEnabled = true;
                    clicksPerAd = AD_FREQUENCY;
                    Adblocker = false;
                    if (isAdded()) Toast.makeText(requireContext(), "Failed to load ad settings. Using default.", Toast.LENGTH_SHORT).show();
                });

        // Add the request to the queue
        queue.add(jsonObjectRequest);
    }

    /**
     * History entry that Gson serializes by field name, so renaming title, timestamp, videoUrl or
     * thum changes the stored JSON keys, and those values read back as null from lists saved
     * before the rename.
     */
    public static class DownloadItem {
        private String title;
        private String timestamp;
        private String videoUrl;

        /**
         * Cover image URL taken from the API response.
         */
        private String thum;

        public DownloadItem(String title, String timestamp, String videoUrl, String thum) {
            this.title = title;
            this.timestamp = timestamp;
            this.videoUrl = videoUrl;
            this.thum = thum;
        }

        public String getTitle() {
            return title;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getThum() {
            return thum;
        }


    }

    /**
     * Implemented in onCreateView to route row deletions to removeDownload.
     */
    public interface DeleteListener {
        void onDelete(DownloadItem item);
    }

    /**
     * Implemented in onCreateView to load a row's URL into the input.
     */
    public interface DownloadClickListener {
        void onDownloadItemClicked(String url);
    }


}
