/*
 * Binds Video records into RecyclerView rows that show name, size in MB, playback length,
 * formatted recording time and a set of upload controls. The status string chooses which controls
 * are visible: a queued icon, an uploading ring with a percentage, a completed badge, or the
 * default play, upload and delete buttons, while a deleted file keeps its current controls.
 * Delete, upload and play taps call into the hosting SessionActivity, so the Activity passed in
 * must be that class. The playback length is read during binding by opening the file with
 * MediaPlayer.
 */
package com.gallarel.cleardoc.adapter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallarel.cleardoc.Model.Video;
import com.gallarel.cleardoc.R;
import com.gallarel.cleardoc.SessionActivity;
import com.gallarel.cleardoc.utils.CircleProgressBar;
import com.gallarel.cleardoc.utils.DateFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class VideoAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflter;
    private final Activity activity;
    private ArrayList<Video> vidArr;

    public VideoAdapter(Activity activity, ArrayList<Video> vidArr) {
        this.activity = activity;
        inflter = LayoutInflater.from(activity);
        this.vidArr = vidArr;
    }

    /**
     * Looks up every view of an item_video row once, so binding reuses these references.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView tvVideoName;
        TextView tvDateTime,tvVideoTime,tvVideoSize,tvProgressText;
        ImageButton ibDelete,ibUpload,ibPlay;
        CircleProgressBar progressBar;
        RelativeLayout rlProgressLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            tvVideoName = itemView.findViewById(R.id.tvVideoName);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvVideoTime = itemView.findViewById(R.id.tv_video_time);
            tvVideoSize = itemView.findViewById(R.id.tv_video_size);
            tvProgressText = itemView.findViewById(R.id.tvProgressText);
            ibDelete = itemView.findViewById(R.id.ibDelete);
            ibUpload = itemView.findViewById(R.id.ibUpload);
            ibPlay = itemView.findViewById(R.id.ibPlay);
            progressBar = itemView.findViewById(R.id.progressUpload);
            rlProgressLayout = itemView.findViewById(R.id.rlProgressLayout);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflter.inflate(R.layout.item_video, viewGroup, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast is needed because the adapter extends the raw RecyclerView.Adapter type, and it
        // holds because onCreateViewHolder only creates VideoViewHolder.
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        Video vid = vidArr.get(position);
        viewHolder.tvVideoName.setText(vid.getVideoname());
        viewHolder.tvVideoSize.setText(videoSizeConverter(vid.getVideolength()));
        viewHolder.tvVideoTime.setText(videoDuration(vid.getVideopath()));
        // A date that does not parse in the yyyy-MM-dd HH-mm-ss form is logged, and the field
        // keeps whatever text the recycled view already had.
        try {
            viewHolder.tvDateTime.setText(DateFormatter.getFormattedTime("yyyy-MM-dd HH-mm-ss", "dd-MMM-yyyy hh:mm a", vid.getDatetime()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getStatus must not be null. The uploading case also needs getUploadPercentage to be an
        // integer string such as "42", because parseInt throws on "42.5" or null.
        if(vid.getStatus().equals("FileUploadStatusShouldUpload")){
            visiblePlayQueue(viewHolder);
        }else if(vid.getStatus().equals("FileUploadStatusUploading")){
            visibleUploadingProgress(viewHolder,Integer.parseInt(vid.getUploadPercentage()),false);
        }else if(vid.getStatus().equals("FileUploadStatusUploadingDone")){
            visibleUploadingProgress(viewHolder,100,true);
        }else if(vid.getStatus().equals("FileDeleted")){
            // deleted files keep their current controls
        }else{
            visiblePlayUploadDelete(viewHolder);
        }

        // Listeners are set again on each bind so that each one captures this row's Video.
        viewHolder.ibDelete.setOnClickListener(view -> ((SessionActivity)activity).confirmDeleteDialog(vid.getVideoid()));
        viewHolder.ibUpload.setOnClickListener(view -> ((SessionActivity)activity).singleVideoUpload(vid));
        viewHolder.ibPlay.setOnClickListener(view -> ((SessionActivity)activity).playVideo(vid.getVideopath()));
    }

    @Override
    public int getItemCount() {
        return vidArr.size();
    }

    /**
     * Integer division by 1,048,576 truncates: 5,000,000 bytes gives 4 MB, and anything under 1
     * MiB shows 0 MB. The string must parse as an int, so sizes of 2 GiB or more throw
     * NumberFormatException.
     */
    private String videoSizeConverter(String fSize){
        int n = 1024*1024;
        return Integer.parseInt(fSize)/n +" MB";
    }

    /**
     * Any failure leaves the length at 0. This includes MediaPlayer.create returning null for an
     * unplayable file and getDuration then throwing. Minutes and the remaining seconds are joined
     * without padding: 125,000 ms gives "2:5 Min".
     */
    private String videoDuration(String path){
        int lenghtOfFile = 0;
        try{
            Uri uri = Uri.fromFile(new File(path));
            MediaPlayer player = MediaPlayer.create(activity, uri);
            lenghtOfFile = player.getDuration();
            player.release();
        }catch (Exception e){

        }

        if(lenghtOfFile>0){
            return TimeUnit.MILLISECONDS.toMinutes(lenghtOfFile)+":"+TimeUnit.MILLISECONDS.toSeconds(lenghtOfFile) % 60+" Min";
        }else{
            return "0.0 Min";
        }
    }

    /**
     * Default idle state: all three buttons are shown with the normal upload icon and no progress
     * area.
     */
    private void visiblePlayUploadDelete(VideoViewHolder viewHolder){
        viewHolder.ibDelete.setVisibility(View.VISIBLE);
        viewHolder.ibUpload.setBackgroundResource(R.drawable.ic_upload);
        viewHolder.ibUpload.setVisibility(View.VISIBLE);
        viewHolder.ibPlay.setVisibility(View.VISIBLE);
        viewHolder.rlProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Queued state: delete is hidden and the upload button shows the queue icon instead.
     */
    private void visiblePlayQueue(VideoViewHolder viewHolder){
        viewHolder.ibDelete.setVisibility(View.GONE);
        viewHolder.ibUpload.setBackgroundResource(R.drawable.svg_video_queue);
        viewHolder.ibUpload.setVisibility(View.VISIBLE);
        viewHolder.ibPlay.setVisibility(View.VISIBLE);
        viewHolder.rlProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Hides all three buttons and shows the progress area. The progress value is drawn on the ring
     * and shown as text only when isDone is false.
     */
    private void visibleUploadingProgress(VideoViewHolder viewHolder,int progress,boolean isDone){
        viewHolder.ibDelete.setVisibility(View.GONE);
        viewHolder.ibUpload.setVisibility(View.GONE);
        viewHolder.ibPlay.setVisibility(View.GONE);
        // When the upload is done, the progress layout's background becomes the completed badge
        // and only the ring is hidden. While uploading, the layout has no background.
        if(isDone){
            viewHolder.rlProgressLayout.setBackgroundResource(R.drawable.svg_upload_completed);
            viewHolder.rlProgressLayout.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
        }else{
            viewHolder.rlProgressLayout.setBackgroundResource(0);
            viewHolder.rlProgressLayout.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setProgress(progress);
            viewHolder.tvProgressText.setText(String.valueOf(progress)+"%");
        }
    }
}
