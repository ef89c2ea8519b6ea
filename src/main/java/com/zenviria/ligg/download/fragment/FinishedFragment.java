/*
 * Shows the finished-downloads list. onCreateView builds a FinishedAdapter over the download
 * database and shows an ad panel when the list has at most one row. Each bind picks an icon and
 * thumbnail by file type and places the name beside either a checkbox (edit mode) or a menu
 * button, then wires the row's handlers. The menu button opens a dialog that can share, rename,
 * return the page URL to the host activity, show the path, or delete the record. A row tap either
 * toggles selection or opens the file. editMode is shared by bind and every handler, and
 * setEditMode clears selections and rebinds all rows so a mode change shows at once.
 */
package com.zenviria.ligg.download.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.VideoActivity;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadRecord;
import com.zenviria.ligg.dxh.notification.NotificationHelper;
import com.zenviria.ligg.download.util.AdHelper;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.download.util.FileTypeChecker;
import com.zenviria.ligg.download.util.ThumbnailTask;
import com.zenviria.ligg.utils.CommonUtils;
import com.soulhouse.download.hdvideo.R;

import java.io.File;

import javax.inject.Inject;

/**
 * Lists completed downloads from DownloadDatabase. Each count and bind calls getEntities() again and
 * indexes it by adapter position, so that list must keep the same order between calls.
 */
public class FinishedFragment extends Fragment {

    /**
     * Read at bind time and again inside the click handlers, so assigning it alone only changes
     * later binds and taps; setEditMode also rebinds every row.
     */
    private boolean           editMode = false;
    /**
     * Filled by the component in onCreate; in this class only the delete dialog reads it, passing
     * it to getMemoryInfo for the free-space text.
     */
    @Inject
    AppConfig storage;
    /**
     * Null until onCreateView runs, which is why setEditMode checks it before notifying.
     */
    public FinishedAdapter adapter;

    /**
     * Packs the index into the fragment arguments under the key "index", so it survives fragment
     * re-creation.
     */
    public static FinishedFragment newInstance(int index) {
        FinishedFragment fragment = new FinishedFragment();
        Bundle args = new Bundle();
        args.putInt("index",index);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fra_fin, container, false);
        //填充RecyclerView
        RecyclerView rv = v.findViewById(R.id.vdr_recycler_view_finished);
        adapter = new FinishedAdapter();

        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);

        LinearLayout ll_ads_container = v.findViewById(R.id.vdr_ll_ads_container);
        // The ad panel appears only when ads are enabled and the list has zero or one row: 1
        // finished file shows it, 2 hide it. The count is taken once here, so later additions or
        // deletions do not toggle the panel.
        if (adapter.getItemCount() <= 1 && AppConfig.showAds) {
            ll_ads_container.setVisibility(View.VISIBLE);
            AdHelper.showAd(ll_ads_container, BroAct.finishedAd);
        } else {
            ll_ads_container.setVisibility(View.GONE);
        }
        return v;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs here, and onCreate precedes onCreateView in the fragment lifecycle, so
        // storage is set before any row exists to open a delete dialog.
        BroApp.getComponent().inject(this);
    }

    /**
     * Adapter over DownloadDatabase.getEntities(). Click listeners capture the bound position, so any
     * removal must also rebind the rows after it.
     */
    public class FinishedAdapter extends RecyclerView.Adapter{

        /**
         * The most recent menu dialog opened from any row; a new menu tap dismisses it first, and
         * the menu's entries close the menu through this field.
         */
        private Dialog menuDialog = null;

        @Override
        public int getItemCount() {
            // Queries the database for the full list on every call, so the count reflects
            // deletions as soon as the database has applied them.
            return DownloadDatabase.getInstance(getContext()).getEntities().size();
        }

        /**
         * attachToRoot is false because the RecyclerView attaches the row itself.
         */
        public DownloadRecord createRecordHolder(ViewGroup parent, int viewType) {
            return new DownloadRecord(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_fin_fil, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates DownloadRecord holders.
            bindItem((DownloadRecord) holder,position);
        }


        public void bindItem(final DownloadRecord viewHolder,final int position){
            //装填已下载的数据
            final DownloadEntity entity = DownloadDatabase.getInstance(getContext()).getEntities().get(position);
            viewHolder.nameText.setText(entity.getName());


            // The size is a byte count held as a string and parsed to long; null or empty leaves
            // sizeText showing whatever it last held, and a non-numeric string makes parseLong
            // throw NumberFormatException.
            if (entity.getSize() != null && !entity.getSize().isEmpty()) {
                viewHolder.sizeText.setText(CommonUtil.formatSize(Long.parseLong(entity.getSize()), true));
            }
            final File newFile = new File(entity.getPath());
            // Video and audio share one icon; ThumbnailTask receives durationView and the file,
            // while the image loader fills thumbnailView from the stored path.
            if (FileTypeChecker.getInstance().isVideo(entity.getName()) || FileTypeChecker.getInstance().isAudio(entity.getName())) {
                viewHolder.typeIcon.setImageResource(R.drawable.ic_video_size);
                new ThumbnailTask(viewHolder.durationView).execute(newFile);
                BroApp.getInstance().imageLoader.with(getContext()).load(entity.getPath()).into(viewHolder.thumbnailView).kind("micro").start();
            } else {
                if (FileTypeChecker.getInstance().isImage(entity.getName())) {
                    viewHolder.durationView.setVisibility(View.INVISIBLE);
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_image_black_24dp);
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 4 keeps one pixel in four along each axis: a 4000x3000
                        // photo decodes as 1000x750, a sixteenth of the pixels. decodeFile returns
                        // null when it cannot decode, which clears the thumbnail.
                        options.inSampleSize = 4;
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);
                        viewHolder.thumbnailView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (FileTypeChecker.getInstance().isApk(entity.getName())) {
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_android_black_24dp);
                    viewHolder.durationView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_file_black_24dp);
                    viewHolder.durationView.setVisibility(View.INVISIBLE);
                }
            }


            // The name is anchored left of whichever control is visible, the checkbox in edit mode
            // and the menu button otherwise, so it ends before that control.
            RelativeLayout.LayoutParams lp = null;
            if(editMode){
                // The checkbox mirrors the entity's checked flag, which setEditMode resets to
                // false on every mode change.
                viewHolder.checkBox.setChecked(entity.isChecked());
                viewHolder.menuButton.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.LEFT_OF,viewHolder.checkBox.getId());
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            }
            else{
                viewHolder.menuButton.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setVisibility(View.GONE);
                lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.LEFT_OF,viewHolder.menuButton.getId());
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            viewHolder.nameText.setLayoutParams(lp);

            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Keeps a single menu open: one still showing from an earlier tap is dismissed
                    // before the new dialog replaces it in menuDialog.
                    if(menuDialog!=null && menuDialog.isShowing()){
                        menuDialog.dismiss();
                    }
                    Dialog builder = new Dialog(getActivity(), R.style.Theme_Dialog);
                    menuDialog = builder;
                    builder.setContentView(R.layout.dia_menu_item_fin);
                    //分享文件
                    builder.findViewById(R.id.vdr_d_share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtil.shareFile(getContext(),entity);
                            menuDialog.dismiss();
                        }
                    });
                    builder.findViewById(R.id.vdr_d_rename).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu closes before the checks, so a null entity or a file no
                            // longer on disk just ends with no rename dialog.
                            menuDialog.dismiss();
                            if(entity==null){
                                return ;
                            }
                            File file = new File(entity.getPath());

                            if(!file.exists()){
                                return ;
                            }

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is forced up before the rename dialog appears so the
                            // name field can be typed into straight away.
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                            final Dialog builder = new Dialog(getActivity(), R.style.Theme_Dialog);
                            // Outside touches do not close this dialog, so it ends only through
                            // Cancel or a successful rename, both of which hide the keyboard
                            // first.
                            builder.setCanceledOnTouchOutside(false);
                            builder.setContentView(R.layout.dia_fin_ren);
                            final EditText text = builder.findViewById(R.id.vdr_edit_file_name);
                            // Splits at the last dot: "clip.part.mp4" gives name "clip.part" and
                            // ext ".mp4"; a name with no dot is all name, with ext "". The cursor
                            // is placed at the end of the name.
                            final int dot = entity.getName().lastIndexOf(".") < 0 ? entity.getName().length() : entity.getName().lastIndexOf(".");
                            final String name = entity.getName().substring(0, dot);
                            final String ext = entity.getName().substring(dot);
                            // Parent directory, reused both for the rename call and to rebuild the
                            // stored path.
                            final String path = file.getParent();


                            text.setText(name);
                            text.setSelection(name.length());

                            builder.findViewById(R.id.vdr_btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0); //强制隐藏键盘
                                    builder.dismiss();
                                }
                            });
                            //重命名
                            builder.findViewById(R.id.vdr_btn_rename).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The typed text passes through cleanFileName and the original
                                    // extension is always kept. Example: renaming dir/clip.mp4
                                    // with input trip stores name trip.mp4 and path dir/trip.mp4.
                                    final String newName = CommonUtil.cleanFileName(text.getText().toString());
                                    if (CommonUtil.renameFile(path, name, newName, ext)) {
                                        entity.setName(newName + ext);
                                        entity.setPath(path + File.separator + newName + ext);

                                        // The new name and path are written to the database, and
                                        // only this row is rebound to show them.
                                        DownloadDatabase.getInstance(getContext()).update(entity);
                                        FinishedAdapter.this.notifyItemChanged(position);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.vdr_error_rename), Toast.LENGTH_LONG).show();
                                        // On failure the dialog and keyboard stay up, so the user
                                        // can edit the name and try again.
                                        return;
                                    }
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0); //强制隐藏键盘
                                    builder.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });
                    builder.findViewById(R.id.vdr_d_website).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the entity's page URL back to the host activity as its result
                            // under "this_is_new_url" and finishes that activity, which removes
                            // this fragment as well.
                            menuDialog.dismiss();
                            Intent intent = new Intent();
                            intent.putExtra("this_is_new_url", entity.getPageUrl());
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    });
                    builder.findViewById(R.id.vdr_d_location).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuDialog.dismiss();
                            // Shows the full stored path; Copy puts the same text on the clipboard
                            // and closes the dialog.
                            final Dialog builder = new Dialog(getActivity(), R.style.Theme_Dialog);
                            builder.setContentView(R.layout.dia_fin_loc);

                            TextView tv = builder.findViewById(R.id.vdr_path_location);

                            tv.setText(entity.getPath());

                            builder.findViewById(R.id.vdr_btn_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    builder.dismiss();
                                }
                            });

                            builder.findViewById(R.id.vdr_btn_copy).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BroApp.copyToClipboard(getContext(),entity.getPath());
                                    builder.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });
                    builder.findViewById(R.id.vdr_d_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuDialog.dismiss();
                            final Dialog builder = new Dialog(getActivity(), R.style.Theme_Dialog);
                            builder.setContentView(R.layout.dia_del);

                            TextView memoryText = builder.findViewById(R.id.vdr_tv_memory_dialog);
                            // The free-space line is made visible only when getMemoryInfo returns
                            // non-empty text; otherwise the view keeps its layout visibility.
                            String memory = CommonUtil.getMemoryInfo(getActivity(),storage);
                            if (!TextUtils.isEmpty(memory)) {
                                memoryText.setText(memory);
                                memoryText.setVisibility(View.VISIBLE);
                            }
                            builder.findViewById(R.id.vdr_btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    builder.dismiss();
                                }
                            });

                            builder.findViewById(R.id.vdr_btn_delete).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The notification is cancelled under the entity id, which is
                                    // the same id the download used, before the record is deleted.
                                    NotificationHelper.getNotificationManager().cancel(entity.getId());
                                    DownloadDatabase.getInstance(getContext()).delete(entity);
                                    // Rows from the deleted position onward are rebound so their
                                    // handlers capture the shifted positions. For example,
                                    // deleting row 1 of 5 leaves a count of 4, and the rebind
                                    // covers positions 1 onward.
                                    FinishedAdapter.this.notifyItemRemoved(position);

                                    FinishedAdapter.this.notifyItemRangeChanged(position,FinishedAdapter.this.getItemCount());
                                    //删除的时候刷新剩余的
                                    builder.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });
                    builder.show();
                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap toggles selection and asks the host to refresh its title,
                    // so the host must be a FilesAct or the cast throws ClassCastException.
                    if (editMode) {
                        entity.setChecked(!entity.isChecked());
                        viewHolder.checkBox.setChecked(entity.isChecked());
                        ((FilesAct)getActivity()).updateFinishedTitle();
                    } else {
                        if (FileTypeChecker.getInstance().isVideo(entity.getName())
                                || FileTypeChecker.getInstance().isAudio(entity.getName())) {
                            Intent intent = new Intent(getActivity(),VideoActivity.class);
                            // Only the row position is sent, under "this_is_cur_video"; the file
                            // path is not passed.
                            intent.putExtra("this_is_cur_video", position);
                            startActivity(intent);
                        } else {
                            File file = new File(entity.getPath().replace("file://", ""));
                            if (file.exists()) {
                                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                // The MIME type comes from the file extension through the
                                // platform's MimeTypeMap table.
                                String mimeType = myMime.getMimeTypeFromExtension(CommonUtils.getExtension(file.toString()));
                                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The URI comes from CommonUtil.getFileUri, and the
                                // read-permission flag lets the receiving app open it.
                                Uri uri = CommonUtil.getFileUri(getActivity(),file);
                                newIntent.setDataAndType(uri,mimeType);
                                // Any launch failure, such as no installed app for the type, shows
                                // a short problem toast instead of crashing.
                                try {
                                    getActivity().startActivity(newIntent);
                                } catch (Exception e) {
                                    CommonUtils.showToast(getActivity(), R.string.vdr_small_problem);
                                }
                            } else {
                                // A missing file shows the open-failure toast.
                                CommonUtils.showToast(getActivity(), R.string.vdr_message_open_download_fail);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Delegates to createRecordHolder, so every holder is a DownloadRecord.
            return createRecordHolder(parent, viewType);
        }
    }

    /**
     * Every entity from getEntities() is set unselected whenever the mode changes, in either direction.
     * adapter stays null until onCreateView has run, hence the check.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        //设置不选中
        for(DownloadEntity entity : DownloadDatabase.getInstance(getContext()).getEntities()){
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
