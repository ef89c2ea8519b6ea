/*
 * Shows a bottom-sheet dialog that lists every entry of the shared DownloadRegistry.items, sorted
 * in place by quality from highest to lowest. Each row is marked as already present when its id
 * matches an entity in the DownloadManager list or the DownloadDatabase list, both captured in
 * loadVideoList. Present rows offer to open the video in VideoActivity (or in FilesAct) and to
 * download it again; other rows offer a plain download. onCreate injects settings, onCreateView
 * inflates the layout and calls loadVideoList, and onActivityCreated styles the dialog window.
 * Every button ends by sending BroAct.sendAction codes and dismissing the dialog.
 */
package com.zenviria.ligg.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.FeatureFlags;
import com.zenviria.ligg.MainAct;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;
import com.liulishuo.filedownloader.FileDownloader;
import com.soulhouse.download.hdvideo.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoListFragment extends DialogFragment implements View.OnClickListener {

    // Set by VideoListFragmentMembersInjector
    AppConfig settings;

    private ListView listView;
    private VideoListAdapter adapter;
    private TextView titleView;

    /**
     * Lists that the row id checks search; they are captured in loadVideoList and are read again
     * inside the click listeners, so the listeners see whatever these fields point at when they
     * run.
     */
    private List<DownloadEntity> downloadedVideos;
    private List<DownloadEntity> playlistVideos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bro_chu, container, false);

        View bottom_sheet = view.findViewById(R.id.vdr_bottom_sheet);
        // A tap on the sheet itself reaches onClick, which sends action 0 and dismisses.
        bottom_sheet.setOnClickListener(this);

        listView = view.findViewById(R.id.vdr_download_list);
        titleView = view.findViewById(R.id.vdr_name_chunk);

        LinearLayout adsContainer = view.findViewById(R.id.vdr_ll_ads_container_common);
        MainAct.showAds(adsContainer, MainAct.commonAds);

        // Runs after listView and titleView are found, because loadVideoList creates the adapter
        // on listView and sets the title text.
        this.loadVideoList();

        return view;
    }

    // Fragment creation: injects dependencies
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so settings is set before any row can be tapped and
        // passed to createEntity or createTask.
        BroApp.getComponent().inject(this);
    }

    public void loadVideoList() {
        try {
            // Highest quality first
            Collections.sort(DownloadRegistry.items, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    return compareItems((DownloadRegistry.DownloadItem) arg0, (DownloadRegistry.DownloadItem) arg1);
                }

                private int compareItems(DownloadRegistry.DownloadItem a, DownloadRegistry.DownloadItem b) {
                    // Comparing b with a gives descending order: for a at 720 and b at 1080 the
                    // result is positive, so 1080 comes first.
                    return Integer.valueOf(b.quality).compareTo(Integer.valueOf(a.quality));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        final List<DownloadRegistry.DownloadItem> videos = DownloadRegistry.items;
        downloadedVideos = DownloadManager.getInstance().entities;
        playlistVideos = DownloadDatabase.getInstance(this.getContext()).getEntities();

        // With no items the method stops before the title and the adapter are set, so the list
        // stays without an adapter.
        if (videos == null || videos.size() <= 0) return;

        if (titleView != null) {
            String title = videos.get(0).title;
            // Removes the text from the last underscore onward: "clip_720" becomes "clip" and
            // "a_b_c" becomes "a_b"; a title without an underscore is kept whole.
            if (title.contains("_")) {
                title = title.substring(0, title.lastIndexOf("_"));
            }

            titleView.setText(title);
        }

        // The first call creates the adapter; later calls only refresh it, since the adapter reads
        // the registry list live. A NullPointerException here, for example when listView is still
        // null, is logged and the adapter stays null.
        if (adapter == null) {
            try {
                adapter = new VideoListAdapter(this.getContext());
                listView.setAdapter(adapter);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    // Shows the dialog as a full-width, transparent sheet at the bottom
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pins the dialog to the bottom at full width with a transparent background, so only the
        // inflated layout is visible.
        this.getDialog().getWindow().setGravity(Gravity.BOTTOM);
        this.getDialog().getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationDialog;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.vdr_bottom_sheet: {
                BroAct.sendAction(0);
                this.getDialog().dismiss();
            }
        }
    }

    /**
     * Created without a backing list; getCount, getItem and getView read DownloadRegistry.items
     * directly, so the rows follow that shared list and its order.
     */
    private class VideoListAdapter extends ArrayAdapter {
        /**
         * Reassigned on every getView call; it only refers to the holder of the row being bound,
         * and the listeners below capture item rather than this field.
         */
        ViewHolder holder = null;

        private VideoListAdapter(Context context) {
            super(context, R.layout.item_man_dra);
        }

        public DownloadRegistry.DownloadItem getVideo(int position) {
            return DownloadRegistry.items.get(position);
        }

        @Override
        public int getCount() {
            return DownloadRegistry.items.size();
        }

        @Override
        public Object getItem(int i) {
            return getVideo(i);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DownloadRegistry.DownloadItem item = DownloadRegistry.items.get(position);

            // A new row view gets its holder stored as the view's tag; a recycled row gets its
            // holder back from that tag, so the lookups run once per view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_man_dra, parent, false);

                holder = new ViewHolder();
                holder.downloadedIcon = convertView.findViewById(R.id.vdr_downloaded);
                holder.fileNameView = convertView.findViewById(R.id.vdr_file_name);

                holder.sizeView = convertView.findViewById(R.id.vdr_size);
                holder.downloadButton = convertView.findViewById(R.id.vdr_download);
                holder.download2xButton = convertView.findViewById(R.id.vdr_download_2x);
                if (FeatureFlags.show2x) {
                    holder.download2xButton.setVisibility(View.VISIBLE);
                } else {
                    holder.download2xButton.setVisibility(View.GONE);
                }

                holder.redownloadButton = convertView.findViewById(R.id.vdr_re_download);
                holder.viewButton = convertView.findViewById(R.id.vdr_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A row counts as present when its id matches an entity in either list; the database
            // list is searched only when the manager list has no match.
            boolean downloaded = false;
            if (item != null) {
                if (downloadedVideos != null && downloadedVideos.size() > 0) {
                    for (DownloadEntity entity : downloadedVideos) {
                        if (item.id.equals(entity.getId())) {
                            downloaded = true;
                            break;
                        }
                    }
                }

                if (!downloaded && playlistVideos != null && playlistVideos.size() > 0) {
                    for (DownloadEntity entity : playlistVideos) {
                        if (item.id.equals(entity.getId())) {
                            downloaded = true;
                            break;
                        }
                    }
                }

                // The label is the quality plus "p", for example 720 gives "720p".
                holder.fileNameView.setText(item.quality + "p");
                if (downloaded) {
                    holder.sizeView.setText(getString(R.string.vdr_already_in_list));
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.download2xButton.setVisibility(View.GONE);
                    holder.downloadedIcon.setVisibility(View.VISIBLE);
                    holder.redownloadButton.setVisibility(View.VISIBLE);
                    holder.viewButton.setVisibility(View.VISIBLE);

                    // Opens VideoActivity with the item's index in playlistVideos, which
                    // VideoActivity uses to index the DownloadDatabase list it reads again, so the
                    // two lists must be in the same order. An item found only in downloadedVideos
                    // opens FilesAct instead.
                    holder.viewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean opened = false;
                            if (playlistVideos != null && playlistVideos.size() > 0) {
                                for (int index = 0; index < playlistVideos.size(); index ++) {
                                    DownloadEntity entity = playlistVideos.get(index);

                                    if (item.id.equals(entity.getId())) {
                                        Intent intent = new Intent(VideoListFragment.this.getActivity(), VideoActivity.class);
                                        intent.putExtra("this_is_cur_video", index);
                                        VideoListFragment.this.startActivity(intent);

                                        BroAct.sendAction(0);
                                        VideoListFragment.this.getDialog().dismiss();

                                        opened = true;
                                        break;
                                    }
                                }
                            }

                            if (!opened) {
                                Intent intent = new Intent(getContext(), FilesAct.class);
                                intent.putExtra("position_viewpager", 0);
                                VideoListFragment.this.startActivityForResult(intent, BroAct.REQUEST_FILES);
                                BroAct.sendAction(0);
                                VideoListFragment.this.getDialog().dismiss();
                            }
                        }
                    });

                    holder.redownloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stops the FileDownloader task with the entity's id, drops it from
                            // DownloadManager and deletes both the file and its temporary path;
                            // each loop acts on the first match only.
                            if (downloadedVideos != null && downloadedVideos.size() > 0) {
                                for (DownloadEntity entity : downloadedVideos) {
                                    if (item.id.equals(entity.getId())) {
                                        FileDownloader.getImpl().pause(entity.getId());
                                        DownloadManager.getInstance().removeEntity(entity);
                                        new File(entity.getPath()).delete();
                                        new File(com.liulishuo.filedownloader.util.FileDownloadUtils.getTempPath(entity.getPath())).delete();
                                        break;
                                    }
                                }
                            }

                            // The database entry and its file go as well, so the row is no longer
                            // marked present the next time the list is bound.
                            if (playlistVideos != null && playlistVideos.size() > 0) {
                                for (DownloadEntity entity : playlistVideos) {
                                    if (item.id.equals(entity.getId())) {
                                        DownloadDatabase.getInstance(getContext()).delete(entity);
                                        new File(entity.getPath()).delete();
                                        break;
                                    }
                                }
                            }

                            // A fresh entity and task are built from the registry item and the
                            // injected settings; sendAction(1) and sendAction(0) follow before the
                            // dialog closes.
                            com.liulishuo.filedownloader.BaseDownloadTask task = CommonUtil.createTask(
                                    DownloadManager.getInstance().createEntity(item, settings), settings);
                            DownloadManager.getInstance().addTask(task);
                            task.start();

                            CommonUtil.showToast(getContext(), getString(R.string.vdr_start_downloading), R.drawable.toast_background);
                            BroAct.sendAction(1);
                            BroAct.sendAction(0);
                            VideoListFragment.this.getDialog().dismiss();
                        }
                    });
                } else {
                    // An empty size shows the loading text, "-1" shows nothing, and any other
                    // value is parsed as a long byte count for formatSize; text that is not a
                    // number throws NumberFormatException.
                    holder.sizeView.setText(TextUtils.isEmpty(item.size) ? getString(R.string.vdr_loading) :
                            item.size.equals("-1") ? "" : CommonUtil.formatSize(Long.parseLong(item.size), true));
                    holder.sizeView.setVisibility(View.VISIBLE);
                    // A recycled row that was bound as present has this button hidden, so it is
                    // shown again here while the flag is on.
                    if (FeatureFlags.show2x) {
                        holder.download2xButton.setVisibility(View.VISIBLE);
                    }
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadedIcon.setVisibility(View.INVISIBLE);
                    holder.redownloadButton.setVisibility(View.GONE);
                    holder.viewButton.setVisibility(View.GONE);

                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same start sequence as the re-download listener, without any
                            // deletion, and sendAction(4) is sent in addition.
                            com.liulishuo.filedownloader.BaseDownloadTask task = CommonUtil.createTask(
                                    DownloadManager.getInstance().createEntity(item, settings), settings);
                            DownloadManager.getInstance().addTask(task);
                            task.start();

                            CommonUtil.showToast(getContext(), getString(R.string.vdr_start_downloading), R.drawable.toast_background);
                            BroAct.sendAction(1);
                            BroAct.sendAction(0);
                            BroAct.sendAction(4);
                            VideoListFragment.this.getDialog().dismiss();
                        }
                    });

                    // This button only closes the dialog.
                    holder.download2xButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            VideoListFragment.this.getDialog().dismiss();
                        }
                    });
                }
            }

            return convertView;
        }

        /**
         * Child views of one row, cached in the row's tag so getView does not look them up again.
         */
        class ViewHolder {
            private ImageView downloadedIcon;
            private TextView fileNameView;
            private TextView sizeView;
            private ImageView downloadButton;
            private ImageView download2xButton;
            private ImageView redownloadButton;
            private ImageView viewButton;
        }
    }
}
