/*
 * Shows a list that mixes session headers and recorded videos, picking each row's layout from the
 * type its item reports. Both view creation and binding switch on that type, so a header row is
 * bound from a HeaderItem and a video row from a VideoItems entry. Video rows show name, size,
 * playback length read from the file, a reformatted date, and buttons chosen from the upload
 * status string; taps go to the hosting VideoListActivity.
 */
package com.gallarel.cleardoc.videolist;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallarel.cleardoc.Model.Video;
import com.gallarel.cleardoc.R;
import com.gallarel.cleardoc.utils.CircleProgressBar;
import com.gallarel.cleardoc.utils.DateFormatter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoListAdapter extends RecyclerView.Adapter {
	@NonNull
	private List<VideoListItem> items = Collections.emptyList();
	private final LayoutInflater inflter;

	/**
	 * Used as the context for reading video durations and as the target of delete, upload and play
	 * taps.
	 */
	private final Activity activity;
	
	/**
	 * Keeps the caller's list itself rather than a copy, so the item count and bindings follow
	 * that list.
	 */
	public VideoListAdapter(final Activity activity, final List<VideoListItem> items) {
		this.activity = activity;
		inflter = LayoutInflater.from(this.activity);
		this.items = items;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view;

		// Only the two types declared in VideoListItem have layouts; any other value fails fast.
		switch (viewType) {
			case VideoListItem.TYPE_HEADER:
				view = inflater.inflate(R.layout.video_header_layout, parent, false);
				return new HeaderViewHolder(view);
			case VideoListItem.TYPE_ITEM:
				view = inflater.inflate(R.layout.item_video, parent, false);
				return new VideoViewHolder(view);
			default:
				throw new IllegalStateException("unsupported item type");
		}
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		// The cast below depends on the item's class matching its type: type 0 must be a
		// HeaderItem, type 1 a VideoItems.
		switch (getItemViewType(position)) {
			case VideoListItem.TYPE_HEADER:
				final HeaderItem headerItem = (HeaderItem) items.get(position);
				final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
				headerViewHolder.txtSessionId.setText(headerItem.getSessionId());
				break;
			case VideoListItem.TYPE_ITEM:
				final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
				final Video video = ((VideoItems) items.get(position)).getVideo();
	
				videoViewHolder.tvVideoName.setText(video.getVideoname());
				videoViewHolder.tvVideoSize.setText(videoSizeConverter(video.getVideolength()));
				videoViewHolder.tvVideoTime.setText(videoDuration(video.getVideopath()));
				
				// Converts the stored date-time between the two patterns; on any exception the
				// trace is printed and the date view keeps whatever text it already had.
				try {
					final String formattedDate = DateFormatter.getFormattedTime("yyyy-MM-dd HH-mm-ss", "dd-MMM-yyyy hh:mm a", video.getDatetime());
					videoViewHolder.tvDateTime.setText(formattedDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				/*Visible and invisible according to video upload status*/
				System.out.println("jnlksdnlka" + video.getStatus());
				// Queued videos get the queue icon, uploading ones show a percentage that must
				// parse as an int, finished ones show the completed icon, and other statuses
				// except "FileDeleted" get play, upload and delete.
				if (video.getStatus().equals("FileUploadStatusShouldUpload")) {
					visiblePlayQueue(videoViewHolder);
				} else if (video.getStatus().equals("FileUploadStatusUploading")) {
					visibleUploadingProgress(videoViewHolder, Integer.parseInt(video.getUploadPercentage()), false);
				} else if (video.getStatus().equals("FileUploadStatusUploadingDone")) {
					visibleUploadingProgress(videoViewHolder, 100, true);
				} else if (!video.getStatus().equals("FileDeleted")) {
					visiblePlayUploadDelete(videoViewHolder);
				}
	
				// These casts require the adapter's activity to be a VideoListActivity; any other
				// activity fails at click time.
				videoViewHolder.ibDelete.setOnClickListener(view -> {
					((VideoListActivity) activity).confirmDeleteDialog(video.getVideoid());
				});
	
				videoViewHolder.ibUpload.setOnClickListener(view -> {
					((VideoListActivity) activity).singleVideoUpload(video.getVideoid());
				});
	
				videoViewHolder.ibPlay.setOnClickListener(view -> {
					((VideoListActivity) activity).playVideo(video.getVideopath());
				});
				break;
			default:
				throw new IllegalStateException("unsupported item type");
		}
	}
	
	@Override
	public int getItemViewType(final int position) {
		// Must return TYPE_HEADER or TYPE_ITEM, since both create and bind reject other values.
		return items.get(position).getType();
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Holds the views of a header row; only the session-id text is filled during binding.
	 */
	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView txtHeader;
		TextView txtSessionId;

		HeaderViewHolder(final View itemView) {
			super(itemView);
			this.txtHeader = itemView.findViewById(R.id.txt_session_name);
			this.txtSessionId = itemView.findViewById(R.id.txt_session_id);
		}
	}

	class VideoViewHolder extends RecyclerView.ViewHolder {
		TextView tvVideoName;

		TextView tvVideoSize;

		TextView tvVideoTime;

		TextView tvDateTime;

		TextView tvProgressText;

		ImageButton ibDelete;

		ImageButton ibUpload;

		ImageButton ibPlay;

		CircleProgressBar progressBar;

		RelativeLayout rlProgressLayout;

		public VideoViewHolder(View v) {
			super(v);
			tvVideoName = v.findViewById(R.id.tvVideoName);
			tvDateTime = v.findViewById(R.id.tvDateTime);
			tvVideoTime = v.findViewById(R.id.tv_video_time);
			tvVideoSize = v.findViewById(R.id.tv_video_size);
			tvProgressText = v.findViewById(R.id.tvProgressText);
			ibDelete = v.findViewById(R.id.ibDelete);
			ibUpload = v.findViewById(R.id.ibUpload);
			ibPlay = v.findViewById(R.id.ibPlay);
			progressBar = v.findViewById(R.id.progressUpload);
			rlProgressLayout = v.findViewById(R.id.rlProgressLayout);
		}
	}

	/**
	 * Integer division by 1,048,576 truncates: "5242880" gives "5 MB", and any size under one
	 * megabyte gives "0 MB"; the string must parse as an int.
	 */
	private String videoSizeConverter(String videoLength) {
		return String.valueOf(Integer.parseInt(videoLength) / (1024 * 1024)) + " MB";
	}

	/**
	 * Opens the file with a MediaPlayer only to read its length in milliseconds, then releases it;
	 * any exception leaves the duration at zero.
	 */
	private String videoDuration(String videoPath) {
		int file_duration = 0;
		try {
			Uri uri = Uri.fromFile(new File(videoPath));
			MediaPlayer mp = MediaPlayer.create(activity, uri);
			file_duration = mp.getDuration();
			mp.release();
		} catch (Exception e) {
		}

		if (file_duration > 0) {
			// For 125000 ms this gives 2 minutes and 125 % 60 = 5 seconds, written "2:5 Min"
			// without zero-padding.
			return TimeUnit.MILLISECONDS.toMinutes(file_duration) + ":" + TimeUnit.MILLISECONDS.toSeconds(file_duration) % 60 + " Min";
		}
		return "0.0 Min";
	}

	/**
	 * Default layout: play, upload (with the upload icon) and delete visible, progress area
	 * hidden.
	 */
	private void visiblePlayUploadDelete(VideoViewHolder videoViewHolder) {
		videoViewHolder.ibDelete.setVisibility(View.VISIBLE);
		videoViewHolder.ibUpload.setBackgroundResource(R.drawable.ic_upload);
		videoViewHolder.ibUpload.setVisibility(View.VISIBLE);
		videoViewHolder.ibPlay.setVisibility(View.VISIBLE);
		videoViewHolder.rlProgressLayout.setVisibility(View.GONE);
	}

	/**
	 * Queued layout: the upload button shows the queue icon, delete is hidden.
	 */
	private void visiblePlayQueue(VideoViewHolder videoViewHolder) {
		videoViewHolder.ibDelete.setVisibility(View.GONE);
		videoViewHolder.ibUpload.setBackgroundResource(R.drawable.svg_video_queue);
		videoViewHolder.ibUpload.setVisibility(View.VISIBLE);
		videoViewHolder.ibPlay.setVisibility(View.VISIBLE);
		videoViewHolder.rlProgressLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides every action button so only the progress area or completed icon shows.
	 */
	private void visibleUploadingProgress(VideoViewHolder videoViewHolder, int progress, boolean uploadCompleted) {
		videoViewHolder.ibDelete.setVisibility(View.GONE);
		videoViewHolder.ibUpload.setVisibility(View.GONE);
		videoViewHolder.ibPlay.setVisibility(View.GONE);
		// When done, the layout's background becomes the completed icon and the progress bar is
		// hidden. While uploading, the layout has no background.
		if (uploadCompleted) {
			videoViewHolder.rlProgressLayout.setBackgroundResource(R.drawable.svg_upload_completed);
			videoViewHolder.rlProgressLayout.setVisibility(View.VISIBLE);
			videoViewHolder.progressBar.setVisibility(View.GONE);
		} else {
			videoViewHolder.rlProgressLayout.setBackgroundResource(0);
			videoViewHolder.rlProgressLayout.setVisibility(View.VISIBLE);
			videoViewHolder.progressBar.setVisibility(View.VISIBLE);
			videoViewHolder.progressBar.setProgress(progress);
			videoViewHolder.tvProgressText.setText(String.valueOf(progress) + "%");
		}
	}
}
