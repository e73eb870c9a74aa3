/*
 * Shows each download record as one list row, reading straight from the list passed in: a title
 * collapsed to one line with a "Show more" toggle, the download time, a thumbnail loaded by
 * Picasso, and a popup menu. Tapping a row passes the item's video URL to the click listener, and
 * choosing delete in the menu passes the item to the delete listener. Every listener is set again
 * on each bind, so a recycled row always acts on the item it is showing now.
 */
package com.jallarex.tdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
    private static final String PREF_NAME = "downloads";
    private static final String KEY_DOWNLOADS = "downloads";
    private Context context;
    /**
     * Held by reference, not copied, so the count and rows always reflect the caller's current
     * list contents.
     */
    private ArrayList<DownloadFragment.DownloadItem> downloadList;
    private DownloadFragment.DeleteListener deleteListener;
    /**
     * Only the four-argument constructor sets this; with the other constructor it stays null and
     * row taps do nothing.
     */
    private DownloadFragment.DownloadClickListener clickListener;
    /**
     * Opened only by the three-argument constructor, from the private "downloads" preferences
     * file.
     */
    private SharedPreferences sharedPreferences;


    public DownloadAdapter(Context context, ArrayList<DownloadFragment.DownloadItem> downloadList, DownloadFragment.DeleteListener deleteListener) {
        this.context = context;
        this.downloadList = downloadList;
        this.deleteListener = deleteListener;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    public DownloadAdapter(Context context, ArrayList<DownloadFragment.DownloadItem> downloadList, DownloadFragment.DeleteListener deleteListener, DownloadFragment.DownloadClickListener clickListener) {
        this.context = context;
        this.downloadList = downloadList;
        this.deleteListener = deleteListener;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return downloadList.size();
    }

    @Override
    public Object getItem(int position) {
        return downloadList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift on removal: after item 0 is deleted, the
        // former item 1 reports id 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old listeners and text until the steps below replace them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_download, parent, false);
        }


        //click on item
        DownloadFragment.DownloadItem item = downloadList.get(position);

        convertView.setOnClickListener(v -> {
            // Taps are ignored when the URL is null or empty, or when no click listener was given.
            if (item.getVideoUrl() != null && !item.getVideoUrl().isEmpty() && clickListener != null) {
                clickListener.onDownloadItemClicked(item.getVideoUrl());
            }
        });

        ImageView videoThumbnail = convertView.findViewById(R.id.videoThumbnail);
        TextView videoTitle = convertView.findViewById(R.id.videoTitle);
        TextView showMore = convertView.findViewById(R.id.showMore);
        TextView downloadTime = convertView.findViewById(R.id.downloadTime);
        ImageButton optionsMenu = convertView.findViewById(R.id.optionsMenu);

        //show more data show less data
        String fullDescription = videoTitle.toString();
        videoTitle.setText(fullDescription);
        videoTitle.setMaxLines(1); // Limits to one line initially
        showMore.setText("Show more");
        videoTitle.setEllipsize(TextUtils.TruncateAt.END);

        //showmore button visibility
        showMore.setVisibility(videoTitle.getLineCount() > 1 ? View.VISIBLE : View.GONE);

        // The line count is only accurate after layout, so visibility is checked again just before
        // the first draw after this bind.
        videoTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                videoTitle.getViewTreeObserver().removeOnPreDrawListener(this);
                // After layout: a collapsed title that does not fit ends in an ellipsis
                if (videoTitle.getLineCount() > 1
                        || (videoTitle.getLayout() != null && videoTitle.getLayout().getEllipsisCount(0) > 0)) {
                    showMore.setVisibility(View.VISIBLE);
                } else {
                    showMore.setVisibility(View.GONE);
                }
                return true;
            }
        });

        // Set logic for "Show more" button
        showMore.setOnClickListener(v -> {
            // A max-lines value of 1 marks the collapsed state; expanding sets Integer.MAX_VALUE,
            // which is in effect no line limit.
            if (videoTitle.getMaxLines() == 1) {
                videoTitle.setMaxLines(Integer.MAX_VALUE);
                showMore.setText("Show less");
            } else {
                videoTitle.setMaxLines(1);
                showMore.setText("Show more");
            }
        });
        //data set
        videoTitle.setText(item.getTitle());
        // The timestamp is added to the label exactly as the item stores it, with no date
        // formatting.
        downloadTime.setText("Downloaded on: " + item.getTimestamp());

        // Load video thumbnail
        Picasso.get()
                .load(item.getThum())
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(videoThumbnail);

        // Options menu
        optionsMenu.setOnClickListener(v -> {
            // A new menu is built on every tap and anchored to the options button so it opens next
            // to it.
            PopupMenu popupMenu = new PopupMenu(context, optionsMenu);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.options_menu, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.action_delete) {
                    // The item was captured when this row was last bound, so delete acts on the
                    // entry the row shows.
                    deleteListener.onDelete(item);
                    return true;
                }
                // Returning false marks any other menu entry as not handled here.
                return false;
            });
            popupMenu.show();
        });

        return convertView;
    }

}
