/*
 * Shows in-progress downloads from DownloadManager. The adapter counts rows with getTaskCount and
 * binds each row from the manager's entities list by position. When the manager is ready, each
 * bind registers the row holder with it and sets progress from FileDownloader's status, restarting
 * a task found in error. Per-row buttons pause or start the task, delete it together with its
 * temporary file, or hand the page URL back to the host activity; in edit mode a tap toggles
 * selection instead. editMode and the entities' checked flags are shared by bind, the handlers and
 * setEditMode.
 */
package com.zenviria.ligg.download.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.model.DownloadRecord;
import com.zenviria.ligg.dxh.notification.NotificationHelper;
import com.zenviria.ligg.download.util.AdHelper;
import com.zenviria.ligg.download.util.CommonUtil;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.liulishuo.filedownloader.FileDownloader;
import com.soulhouse.download.hdvideo.R;

import java.io.File;

import javax.inject.Inject;

public class ProgressFragment extends Fragment {

    /**
     * Read at bind time and inside the click handlers; setEditMode changes it and rebinds all
     * rows.
     */
    private boolean editMode = false;
    /**
     * Set in onCreate; passed to CommonUtil.createTask whenever a task is rebuilt, on error at
     * bind or on Start.
     */
    @Inject
    AppConfig storage;

    /**
     * Null until onCreateView runs, hence the check in setEditMode.
     */
    public ProgressAdapter adapter;


    public static ProgressFragment newInstance(int index) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putInt("index",index);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fra_pro, container, false);
        RecyclerView rv = v.findViewById(R.id.vdr_recycler_view_progress);

        adapter = new ProgressAdapter();
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);

        LinearLayout ll_ads_container = v.findViewById(R.id.vdr_ll_ads_container);
        // The ad panel shows only with ads enabled and zero or one task, counted once here: 1 task
        // shows it, 2 hide it.
        if (adapter.getItemCount() <= 1  && AppConfig.showAds) {
            ll_ads_container.setVisibility(View.VISIBLE);
            AdHelper.showAd(ll_ads_container, BroAct.progressAd);
        } else {
            ll_ads_container.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injected before onCreateView, so storage is ready before any bind can rebuild a task.
        BroApp.getComponent().inject(this);
    }

    public class ProgressAdapter extends RecyclerView.Adapter{
        @Override
        public int getItemCount() {
            // bindItem indexes DownloadManager.entities by the same position, so entities must
            // hold at least this many items or the lookup throws.
            return DownloadManager.getInstance().getTaskCount();
        }

        public DownloadRecord createRecordHolder(ViewGroup parent, int viewType) {
            return new DownloadRecord(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pro_fil, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((DownloadRecord) holder,position);
        }


        public void bindItem(final DownloadRecord viewHolder,final int position){

            // Captured by the delete, website and row handlers, so they act on the entity bound
            // here.
            DownloadEntity entity = DownloadManager.getInstance().entities.get(position);

            // The holder is given the entity id and row position; the handlers below read
            // downloadId and itemPosition from it.
            viewHolder.bindTask(entity.getId(),position);

            viewHolder.nameText.setText(entity.getName());

            BroApp.getInstance().imageLoader.with(getContext()).load(entity.getPath()).into(viewHolder.thumbnailView).kind("micro").start();

            // Until the manager is ready, no holder is registered and the status line shows only
            // the loading text.
            if (DownloadManager.getInstance().isReady()) {
                DownloadManager.getInstance().bindViewHolder(viewHolder.downloadId,viewHolder);
                // The status is looked up by the url and path pair, not by the id.
                final byte status = FileDownloader.getImpl().getStatus(entity.getUrl(), entity.getPath());
                // Pending, started, connected and progress show the manager's counts. Finished statuses show
                // zero counts. Any status not matched below shows the manager's counts through
                // updateNotDownloading.
                if (status == FileDownloadStatus.pending || status == FileDownloadStatus.started || status == FileDownloadStatus.connected) {
                    viewHolder.updateDownloading(status, DownloadManager.getInstance().getSoFar(entity.getId()), DownloadManager.getInstance().getTotal(entity.getId()));
                } else if (DownloadManager.getInstance().isFinished(status)) {
                    viewHolder.updateNotDownloading(status, 0, 0);
                } else if (status == FileDownloadStatus.progress) {
                    viewHolder.updateDownloading(status, DownloadManager.getInstance().getSoFar(entity.getId()), DownloadManager.getInstance().getTotal(entity.getId()));
                } else if (status == FileDownloadStatus.error) {
                    // An error rebuilds the task from the entity and starts it. The holder is
                    // bound between add and start, so it is registered before the task begins.
                    com.liulishuo.filedownloader.BaseDownloadTask task = CommonUtil.createTask(entity, storage);
                    DownloadManager.getInstance().addTask(task);

                    DownloadManager.getInstance().bindViewHolder(viewHolder.downloadId,viewHolder);
                    DownloadManager.getInstance().startTask(task);
                } else {
                    long soFarBytes = DownloadManager.getInstance().getSoFar(entity.getId());
                    long totalBytes = DownloadManager.getInstance().getTotal(entity.getId());
                    viewHolder.updateNotDownloading(status, soFarBytes, totalBytes);
                }
            } else {
                viewHolder.statusText.setText(getString(R.string.vdr_loading));
            }



            // Edit mode swaps the delete button for the checkbox and anchors the name to the
            // checkbox. The website and action buttons become INVISIBLE, so they keep their space.
            if(editMode){
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.LEFT_OF,viewHolder.checkBox.getId());
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                viewHolder.nameText.setLayoutParams(lp);

                viewHolder.checkBox.setChecked(entity.isChecked());
                viewHolder.websiteButton.setVisibility(View.INVISIBLE);
                viewHolder.actionButton.setVisibility(View.INVISIBLE);

            }
            else{
                // Outside edit mode the name is anchored to the delete button, and all three
                // action buttons are shown.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.LEFT_OF,viewHolder.deleteButton.getId());
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                viewHolder.nameText.setLayoutParams(lp);

                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.websiteButton.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setVisibility(View.VISIBLE);
            }

            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button's tag picks the action; a null tag or any text other than "Pause"
                    // or "Start" does nothing.
                    String tag = (String) v.getTag();
                    if (tag == null) {
                        return;
                    }
                    if (tag.equals("Pause")) {
                        //暂停某下载
                        FileDownloader.getImpl().pause(viewHolder.downloadId);
                    } else if (tag.equals("Start")) {
                        // Start reads the entity at the holder's itemPosition rather than the
                        // captured one. It then adds the task, binds the holder and starts it, in
                        // the same order as the error branch.
                        DownloadEntity rowEntity = DownloadManager.getInstance().get(viewHolder.itemPosition);
                        //开始下载
                        com.liulishuo.filedownloader.BaseDownloadTask task = CommonUtil.createTask(rowEntity, storage);
                        DownloadManager.getInstance().addTask(task);

                        DownloadManager.getInstance().bindViewHolder(viewHolder.downloadId,viewHolder);
                        DownloadManager.getInstance().startTask(task);
                    }
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirmation dialog; only its Delete button changes anything.
                    Dialog builder = new Dialog(getActivity(), R.style.Theme_Dialog);
                    builder.setContentView(R.layout.dia_del);
                    builder.findViewById(R.id.vdr_btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                        }
                    });
                    builder.findViewById(R.id.vdr_btn_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //删除下载任务
                            FileDownloader.getImpl().pause(viewHolder.downloadId);
                            // With the transfer paused, the task is removed and the notification
                            // with the same id is cancelled.
                            DownloadManager.getInstance().removeTask(viewHolder.downloadId);
                            NotificationHelper.getNotificationManager().cancel(viewHolder.downloadId);

                            // The entity removed is fetched again at the captured position, while
                            // the temporary-file deletion below uses the entity captured at bind
                            // time.
                            DownloadEntity removedEntity = DownloadManager.getInstance().get(position);
                            //单个单个删除
                            DownloadManager.getInstance().removeEntity(removedEntity);

                            //删除中间文件
                            new File(FileDownloadUtils.getTempPath(entity.getPath())).delete();

                            // Rows from position onward are rebound so their captured positions
                            // shift down after the removal.
                            ProgressAdapter.this.notifyItemRemoved(position);
                            ProgressAdapter.this.notifyItemRangeChanged(position,ProgressAdapter.this.getItemCount());
                            builder.dismiss();
                        }
                    });
                    builder.show();
                }
            });


            viewHolder.websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Returns the page URL to the host activity under "this_is_new_url" and
                    // finishes it.
                    intent.putExtra("this_is_new_url", entity.getPageUrl());

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside edit mode a row tap does nothing; in edit mode it toggles selection
                    // and refreshes the host's title, so the host must be a FilesAct.
                    if(!editMode) {
                        return;
                    }
                    entity.setChecked(!entity.isChecked());
                    viewHolder.checkBox.setChecked(entity.isChecked());

                    ((FilesAct)getActivity()).updateProgressTitle();
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRecordHolder(parent, viewType);
        }
    }

    public void setEditMode(boolean editMode) {
        // Clears the checked flag on every entity in DownloadManager.entities on any mode change,
        // then rebinds all rows if the adapter exists.
        this.editMode = editMode;
        for(DownloadEntity entity : DownloadManager.getInstance().entities){
            entity.setChecked(false);
        }

        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }
}
