/*
 * Shows a bottom dialog that lists the videos in DownloadRegistry.items and lets the user queue
 * the checked ones for download. A video counts as added when its URL matches an entity in
 * DownloadManager's in-progress list or in DownloadDatabase's completed list. refreshList copies
 * both lists into fields, and the adapter rows and the click handlers test against those copies.
 * Unadded rows show a checkbox that toggles when the row is tapped, while added rows offer view
 * and re-download buttons. The download buttons turn checked, unadded items into entities and
 * tasks, start them, signal BroAct and dismiss the sheet, using the appConfig injected in
 * onCreate.
 */
package com.zenviria.ligg.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.BuildFlags;
import com.zenviria.ligg.MainAct;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.soulhouse.download.hdvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadSheet extends DialogFragment implements View.OnClickListener{

	private LinearLayout downloadLayout;
	private RelativeLayout titleLayout;
	private DownloadAdapter adapter;
	private ListView listView;
	/**
	 * Holds the same list reference as DownloadRegistry.items once refreshList runs, so checked
	 * flags and renamed names set through it are seen by the adapter, which reads the registry
	 * directly; it stays null until then.
	 */
	private List<DownloadRegistry.DownloadItem> videoItems;
	/**
	 * Copy of DownloadManager's in-progress entities taken in refreshList; the added checks in
	 * refreshList, onClick and getView all read it, so it goes stale until refreshList is called
	 * again.
	 */
	private List<DownloadEntity> downloadingTasks;
	/**
	 * Completed entities loaded from DownloadDatabase in refreshList; the view button also uses an
	 * entity's index in this list as the position handed to VideoActivity.
	 */
	private List<DownloadEntity> completedTasks;

	/**
	 * Package-private so DownloadSheetInjector can assign it; set during onCreate and passed to
	 * every createEntity and createTask call here.
	 */
	AppConfig appConfig;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bro_dow, container, false);
		view.findViewById(R.id.vdr_bottom_sheet).setOnClickListener(this);
		view.findViewById(R.id.vdr_download).setOnClickListener(this);
		view.findViewById(R.id.vdr_fast_download).setOnClickListener(this);
		// The fast-download button shows only when BuildFlags.fastDownloadEnabled is set;
		// otherwise it is GONE and takes no space.
		view.findViewById(R.id.vdr_fast_download).setVisibility(BuildFlags.fastDownloadEnabled ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.vdr_check_all).setOnClickListener(this);
		listView = view.findViewById(R.id.vdr_download_list);
		titleLayout = view.findViewById(R.id.vdr_title_layout);
		downloadLayout = view.findViewById(R.id.vdr_ll_download);
		MainAct.showAds(view.findViewById(R.id.vdr_ll_ads_container_common), MainAct.commonAds);
		// Runs after listView and both layouts are found, so the first call can set their
		// visibility and attach a new adapter.
		refreshList();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection happens here, before onCreateView, so appConfig is set before any button can
		// create a download.
		BroApp.getComponent().inject(this);
	}

	/**
	 * Public so the sheet can be redrawn from outside; each call re-reads the registry, the
	 * in-progress entities and the database before recomputing visibility.
	 */
	public void refreshList(){
		videoItems = DownloadRegistry.items;
		//取出正在下载的任务信息
		downloadingTasks = DownloadManager.getInstance().entities;
		//取出已下载完成的任务信息
		completedTasks = DownloadDatabase.getInstance(getContext()).getEntities();
		if(videoItems == null){
			return;
		}
		// count gains one for an item matched among in-progress entities, and one more if the item
		// is also matched among completed ones.
		int count = 0;
		for (DownloadRegistry.DownloadItem item : videoItems) {
			if(downloadingTasks != null && downloadingTasks.size() > 0){
				for (DownloadEntity t : downloadingTasks) {
					if(item.url.equals(t.getUrl())){
						count++;
						break;
					}
				}
			}
			if(completedTasks != null && completedTasks.size() > 0){
				for (DownloadEntity t : completedTasks) {
					if(item.url.equals(t.getUrl())){
						count++;
						break;
					}
				}
			}
		}
		// The title row shows only when at least two items remain unadded: with 3 items and 1
		// added, 3 - 1 = 2 > 1 shows it; with 2 items and 1 added it is hidden.
		if(videoItems.size() - count > 1){
			if (titleLayout != null) {
				titleLayout.setVisibility(View.VISIBLE);
			}
		}else {
			if (titleLayout != null) {
				titleLayout.setVisibility(View.GONE);
			}
		}
		// downloadLayout stays visible while any item is unadded and hides once count reaches the
		// item total.
		if(videoItems.size() > count){
			if (downloadLayout != null) {
				downloadLayout.setVisibility(View.VISIBLE);
			}
		}else {
			if (downloadLayout != null) {
				downloadLayout.setVisibility(View.GONE);
			}
		}
		// The first call creates and attaches the adapter; a NullPointerException raised there is
		// printed rather than thrown.
		if(adapter == null){
			try {
				adapter = new DownloadAdapter(getContext());
				listView.setAdapter(adapter);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}else{
			// Later calls only notify, since the adapter reads DownloadRegistry.items and the list
			// fields directly.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The dialog exists by onActivityCreated, so the window is set up here: pinned to the
		// bottom, full width, wrapped height, transparent background and the AnimationDialog
		// transition.
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationDialog;
	}

	@Override
	public void onClick(View v) {
		// Cleared only by the fast-download case, which falls through into the regular download
		// case below.
		boolean isDownload = true;//默认是下载
		switch (v.getId()) {
			// Checks every item not yet added and unchecks added ones, then returns without
			// dismissing the sheet.
			case R.id.vdr_check_all:
				for (DownloadRegistry.DownloadItem item : videoItems) {
					boolean hadAdded = false;
					if(downloadingTasks != null && downloadingTasks.size() > 0){
						for (DownloadEntity t : downloadingTasks) {
							if(item.url.equals(t.getUrl())){
								hadAdded = true;
								break;
							}
						}
					}
					if(!hadAdded){
						if(completedTasks != null && completedTasks.size() > 0){
							for (DownloadEntity t : completedTasks) {
								if(item.url.equals(t.getUrl())){
									hadAdded = true;
									break;
								}
							}
						}
					}
					item.checked = !hadAdded;
				}
				adapter.notifyDataSetChanged();
				return;
			// Sends action 0, then the break leads on to dismissal.
			case R.id.vdr_bottom_sheet:
				BroAct.sendAction(0);
				break;
			case R.id.vdr_fast_download:
				isDownload = false;//快速下载
			// Shared by both download buttons; only isDownload differs between them.
			case R.id.vdr_download:
				List<BaseDownloadTask> selectedTasks = new ArrayList<>();
				for (DownloadRegistry.DownloadItem item : videoItems) {
					if(item.checked){//被选中
						boolean hadAdded = false;
						if(downloadingTasks != null && downloadingTasks.size() > 0){
							for (DownloadEntity t : downloadingTasks) {
								if(item.url.equals(t.getUrl())){
									hadAdded = true;
									break;
								}
							}
						}
						if(!hadAdded){
							if(completedTasks != null && completedTasks.size() > 0){
								for (DownloadEntity t : completedTasks) {
									if(item.url.equals(t.getUrl())){
										hadAdded = true;
										break;
									}
								}
							}
						}
						if(!hadAdded){//没添加过
							//比较名字是否相同
							for (DownloadRegistry.DownloadItem downloadItem : DownloadRegistry.items) {
								// If another registry item has the same name, the current
								// millisecond time is appended, so "clip" becomes "clip" followed
								// by that number; the new name stays on the registry item.
								if(downloadItem != item && item.name.equals(downloadItem.name)){
									//名字相同，需要改名
									item.name += String.valueOf(System.currentTimeMillis());
									break;
								}
							}
							//生成下载项
							DownloadEntity downloadingTask = DownloadManager.getInstance().createEntity(item, appConfig);
							//下载任务
							BaseDownloadTask task = CommonUtil.createTask(downloadingTask, appConfig);
							//加入下载队列
							DownloadManager.getInstance().addTask(task);
							// Each task is queued with addTask and also collected, so that
							// startTasks below starts the whole batch in one call.
							selectedTasks.add(task);
						}
					}
				}
				// With at least one new task, the batch starts, actions 1 and 0 are sent, a toast
				// confirms the start, and action 4 follows only for the regular button. With none,
				// a prompt toast appears. Either way the break leads to dismissal.
				if(selectedTasks.size() > 0){
					DownloadManager.getInstance().startTasks(selectedTasks);
					BroAct.sendAction(1);
					BroAct.sendAction(0);
					CommonUtil.showToast(getContext(), getString(R.string.vdr_start_downloading), R.drawable.toast_background);
					if(isDownload){
						BroAct.sendAction(4);
					}
				}else{
					CommonUtil.showToast(getContext(), getString(R.string.vdr_please_select_one), 0);
				}
				break;
			// Any other id returns without dismissing.
			default:
				return;
		}
		// Reached after the sheet tap and after either download button, including when nothing was
		// selected.
		getDialog().dismiss();
	}

	/**
	 * Built without a backing array: getCount, getItem and getView read DownloadRegistry.items
	 * directly, so the row count follows the registry rather than ArrayAdapter's own storage.
	 */
	private class DownloadAdapter extends ArrayAdapter{

		/**
		 * Reassigned on every getView call; the click listeners capture item instead, so they do
		 * not depend on this field.
		 */
		ViewHolder holder = null;

		private DownloadAdapter(Context context) {
			super(context, R.layout.item_bro_down);
		}

		public DownloadRegistry.DownloadItem getVideo(int i) {
			return DownloadRegistry.items.get(i);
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
		public View getView(int i, View view, ViewGroup parent) {
			// A null entry leaves the row's views unchanged, including content left from a
			// recycled row.
			final DownloadRegistry.DownloadItem item = DownloadRegistry.items.get(i);
			if(view == null){
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_bro_down, parent, false);
				holder = new ViewHolder();
				holder.checkBox = view.findViewById(R.id.vdr_checkbox);
				holder.fileName = view.findViewById(R.id.vdr_file_name);
				holder.sizeText = view.findViewById(R.id.vdr_size);
				holder.downloadedIcon = view.findViewById(R.id.vdr_downloaded);
				holder.reDownloadButton = view.findViewById(R.id.vdr_re_download);
				holder.viewButton = view.findViewById(R.id.vdr_view);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			if(item != null){
				// Same added test as in refreshList and onClick: the in-progress list first, then
				// the completed list only if no match was found.
				boolean hadAdded = false;
				if(downloadingTasks != null && downloadingTasks.size() > 0){
					for (DownloadEntity t : downloadingTasks) {
						if(item.url.equals(t.getUrl())){
							hadAdded = true;
							break;
						}
					}
				}
				if(!hadAdded){
					if(completedTasks != null && completedTasks.size() > 0){
						for (DownloadEntity t : completedTasks) {
							if(item.url.equals(t.getUrl())){
								hadAdded = true;
								break;
							}
						}
					}
				}
				if(!hadAdded){
					String fileName = item.name + "." + item.extension;
					holder.fileName.setText(fileName);
					// A null or empty size shows the loading string and "-1" shows nothing. Any
					// other value is parsed as a byte count and formatted, e.g. "2048" goes
					// through formatSize(2048, true). A non-numeric value makes Long.parseLong
					// throw.
					holder.sizeText.setText(item.size != null && !item.size.isEmpty()
							? item.size.equals("-1") ? "" : CommonUtil.formatSize(Long.parseLong(item.size), true)
							: getString(R.string.vdr_loading));
					holder.sizeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_video_size, 0, 0, 0);
					holder.sizeText.setCompoundDrawablePadding(10);
					holder.sizeText.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(item.checked);
					holder.downloadedIcon.setVisibility(View.GONE);
					holder.reDownloadButton.setVisibility(View.GONE);
					holder.viewButton.setVisibility(View.GONE);
					// Tapping the whole row flips checked and redraws, which is how the checkbox
					// state changes.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							item.checked = !item.checked;
							notifyDataSetChanged();
						}
					});
				}else{
					// A recycled row drops the toggle it had for an unadded item.
					view.setOnClickListener(null);
					// Added rows show the name without the extension.
					holder.fileName.setText(item.name);
					holder.sizeText.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.GONE);
					holder.downloadedIcon.setVisibility(View.VISIBLE);
					holder.reDownloadButton.setVisibility(View.VISIBLE);
					holder.viewButton.setVisibility(View.VISIBLE);
					// Opens VideoActivity at the item's index in completedTasks when a completed
					// entity matches; otherwise it opens FilesAct on page 0 for result
					// REQUEST_FILES. Either way, action 0 is sent and the sheet is dismissed.
					holder.viewButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean gotIt = false;
							if(completedTasks != null && completedTasks.size() > 0){
								for (int i = 0; i < completedTasks.size(); i++) {
									if(item.url.equals(completedTasks.get(i).getUrl())){
										gotIt = true;
										Intent intent = new Intent(getActivity(), VideoActivity.class);
										intent.putExtra("this_is_cur_video", i);
										startActivity(intent);
										BroAct.sendAction(0);
										getDialog().dismiss();
										break;
									}
								}
							}
							if(!gotIt){
								Intent intent = new Intent(getContext(), FilesAct.class);
								intent.putExtra("position_viewpager", 0);
								startActivityForResult(intent, BroAct.REQUEST_FILES);
								BroAct.sendAction(0);
								getDialog().dismiss();
							}
						}
					});
					// Pauses and removes a matching in-progress entity and deletes its file and
					// temp file. It also deletes a matching completed record and its file. It then
					// creates a fresh entity, starts its task at once, and sends actions 1 and 0
					// before dismissing.
					holder.reDownloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//去正在下载的项中去找，如果找到，则直接删除
							if(downloadingTasks != null && downloadingTasks.size() > 0){
								for (DownloadEntity t : downloadingTasks) {
									if(item.url.equals(t.getUrl())){//找到正在下载的视频
										FileDownloader.getImpl().pause(t.getId());
										DownloadManager.getInstance().removeEntity(t);
										new File(t.getPath()).delete();
										new File(com.liulishuo.filedownloader.util.FileDownloadUtils.getTempPath(t.getPath())).delete();
										break;
									}
								}
							}
							//去已下载完成的项去找，如果找到，则直接删除
							if(completedTasks != null && completedTasks.size() > 0){
								for (DownloadEntity t : completedTasks) {
									if(item.url.equals(t.getUrl())){
										DownloadDatabase.getInstance(getContext()).delete(t);
										new File(t.getPath()).delete();
										break;
									}
								}
							}
							//重新内容下载
							BaseDownloadTask task = CommonUtil.createTask(DownloadManager.getInstance().createEntity(item, appConfig), appConfig);
							DownloadManager.getInstance().addTask(task);
							DownloadManager.getInstance().startTask(task);
							BroAct.sendAction(1);
							BroAct.sendAction(0);
							getDialog().dismiss();
						}
					});
				}
			}
			return view;
		}

		/**
		 * Caches the row's child views; kept as the row's tag so recycled rows skip the
		 * findViewById lookups.
		 */
		class ViewHolder{
			private TextView fileName;
			private TextView sizeText;
			private CheckBox checkBox;
			private ImageView downloadedIcon;
			private TextView reDownloadButton;
			private TextView viewButton;
		}
	}
}
