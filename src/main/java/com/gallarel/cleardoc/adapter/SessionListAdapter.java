/*
 * Binds a list of Session objects into swipeable RecyclerView rows that show name, ID, inviter,
 * participant and video counts, room status and upload progress. A tap on the row body goes to the
 * ItemClick callback. The join and delete icons revealed by swiping, and the menu button, call
 * into the hosting SessionListActivity, so the Activity passed in must be that class or the casts
 * throw ClassCastException. The list is stored by reference rather than copied, so the owner
 * changes it and then notifies the adapter; each bind reads the session's current status and
 * progress.
 */
package com.gallarel.cleardoc.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.gallarel.cleardoc.Model.Session;
import com.gallarel.cleardoc.R;
import com.gallarel.cleardoc.SessionListActivity;

import java.util.ArrayList;

public class SessionListAdapter extends RecyclerSwipeAdapter<SessionListAdapter.SessionViewHolder> {

    private final LayoutInflater inflter;
    private final Activity activity;
    private ArrayList<Session> sessionArr;
    private Animation animBlink;
    private AnimationDrawable frameAnimation;
    public static final String FROM_SESSION_LIST_NAME = "FROM_SESSION_LIST_NAME";
    public static final String FROM_SESSION_ITEM_JOIN = "FROM_SESSION_ITEM_JOIN";
    /**
     * Receives the session ID and name when a row body is tapped; it is public, so callers can
     * replace it after construction.
     */
    public ItemClick mItemClick;

    /**
     * Callback for a tap on a row's main container, given that row's session ID and name.
     */
    public interface ItemClick {
        void onItemClick(String sessionId, String sessionName);
    }

    public SessionListAdapter(Activity activity, ArrayList<Session> sessionArrayList, ItemClick itemClick) {
        this.activity = activity;
        inflter = LayoutInflater.from(activity);
        this.sessionArr = sessionArrayList;
        this.mItemClick = itemClick;
    }

    /**
     * Looks up every row view once per inflated item_session layout, so binding reuses these
     * references instead of searching the view tree again.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {

        TextView tvSessionName;
        TextView tvSessionID,tvStatus,tvParticipants,tvVideos,tvInvitedBy;
        ImageButton ibMenu;
        LinearLayout llVideos;
        SwipeLayout swipeLayout;
        ImageView ivSwipeJoin;
        ImageView ivSwipeDelete;
        LinearLayout llItemContainer;
        ProgressBar uploadProgress;
        ImageView ivUploadIndicate;

        public SessionViewHolder(View itemView) {
            super(itemView);
            tvSessionName = itemView.findViewById(R.id.tvSessionName);
            tvSessionID = itemView.findViewById(R.id.tvSessionID);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvParticipants = itemView.findViewById(R.id.tvParticipants);
            tvVideos = itemView.findViewById(R.id.tvVideos);
            tvInvitedBy = itemView.findViewById(R.id.tvInvitedBy);
            ibMenu = itemView.findViewById(R.id.ibMenu);
            llVideos = itemView.findViewById(R.id.llVideos);
            swipeLayout = itemView.findViewById(R.id.swipe);
            ivSwipeJoin = itemView.findViewById(R.id.iv_swipe_join);
            ivSwipeDelete = itemView.findViewById(R.id.iv_swipe_delete);
            llItemContainer = itemView.findViewById(R.id.ll_item_container);
            uploadProgress = itemView.findViewById(R.id.upload_progress);
            ivUploadIndicate = itemView.findViewById(R.id.iv_upload_indicate);
        }
    }

    @NonNull
    @Override
    public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflter.inflate(R.layout.item_session, viewGroup, false);
        return new SessionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionViewHolder viewHolder, int position) {
        Session ss = sessionArr.get(position);
        viewHolder.tvSessionName.setText(ss.getSessionName());
        viewHolder.tvSessionID.setText(ss.getSessionID());
        // A null, empty or whitespace-only inviter is shown as "N/A"; for example "  " trims to ""
        // and falls into the else branch.
        if(ss.getInvitedBy()!=null && !ss.getInvitedBy().trim().equals("")){
            viewHolder.tvInvitedBy.setText(ss.getInvitedBy());
        }else{
            viewHolder.tvInvitedBy.setText("N/A");
        }
        viewHolder.tvParticipants.setText(ss.getParticipantCount());
        viewHolder.tvVideos.setText(ss.videoUploadCountToShow());
        // Any positive isCurrent value picks the coloured linked icon, and zero or below picks the
        // grey one. Both branches set an icon, so a recycled row never keeps the previous
        // session's icon.
        if(ss.getIsCurrent()>0){
            viewHolder.tvSessionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_linked,0 , 0, 0);
        }else{
            viewHolder.tvSessionName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_linked_grey,0 , 0, 0);
        }

        viewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                System.out.println("swipe @@@@ onOpen ");
            }
        });
        viewHolder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {
                System.out.println("swipe @@@@ onDoubleClick  ");
            }
        });

        // Deletion goes through the Activity's confirmation dialog, which is given the position
        // and session ID captured at bind time.
        viewHolder.ivSwipeDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("swipe @@@@ ivSwipeDelete  ");
                ((SessionListActivity) activity).confirmDeleteDialog(position,ss.getSessionID());
            }
        });
        // Shows the Activity's progress bar and closes the swipe before asking the Activity to
        // join the session directly by ID and name.
        viewHolder.ivSwipeJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("swipe @@@@ ivSwipeJoin  ");
                ((SessionListActivity)activity).showProgressBar();
                viewHolder.swipeLayout.close();
                ((SessionListActivity)activity).volleyDirectJoin(ss.getSessionID(), ss.getSessionName());
            }
        });

        // Listeners are set again on every bind so that each one captures this row's Session
        // rather than the one the recycled holder showed before.
        viewHolder.llItemContainer.setOnClickListener(view -> mItemClick.onItemClick(ss.getSessionID(),ss.getSessionName()));

        // Maps the room status code to a label, text colour and outlined background: 0 Closed, 1
        // New, 2 Active and 3 Recording, while any other value is styled as New. Case 3 changes
        // only the label and keeps the view's current colour and background.
        switch (ss.getRoomStatus()){
            case 0: viewHolder.tvStatus.setText("Closed"); viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.colorThemeBlueDark)); viewHolder.tvStatus.setBackground(activity.getDrawable(R.drawable.rounded_blue_stroke)); break;
            case 1: viewHolder.tvStatus.setText("New"); viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.active_new)); viewHolder.tvStatus.setBackground(activity.getDrawable(R.drawable.rounded_orange_stroke)); break;
            case 2: viewHolder.tvStatus.setText("Active"); viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.active_text));  viewHolder.tvStatus.setBackground(activity.getDrawable(R.drawable.rounded_green_stroke)); break;
            case 3: viewHolder.tvStatus.setText("Recording"); break;
            default: viewHolder.tvStatus.setText("New"); viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.active_new)); viewHolder.tvStatus.setBackground(activity.getDrawable(R.drawable.rounded_orange_stroke)); break;
        }

        // Toggles the swipe open and closed from a flag held in this listener instance, so the
        // flag starts false on every bind and is not changed by swipes made by hand.
        viewHolder.ibMenu.setOnClickListener(new View.OnClickListener() {
            boolean isChecked = false;
            @Override
            public void onClick(View v) {
                if(isChecked){
                    isChecked = false;
                    viewHolder.swipeLayout.close();
                }else{
                    isChecked = true;
                    viewHolder.swipeLayout.open();
                }
            }
        });

        System.out.println("############ PROGRESS "+ss.getVideoUploadProgress()+"############");

        // The bar appears only for an ACTION_PROGRESS_BROADCAST status with progress above zero.
        // getStatus must not be null, because equals is called on it. Progress is rounded, so 99.4
        // shows 99 with the uploading icon, while 99.5 rounds to 100 and shows the idle upload
        // look.
        if(ss.getStatus().equals("ACTION_PROGRESS_BROADCAST") && ss.getVideoUploadProgress()>0.0 ){
            if(Math.round(ss.getVideoUploadProgress()) < 100){
                viewHolder.uploadProgress.setProgress(Math.round(ss.getVideoUploadProgress()));
                // Clearing the background removes the gray outline during an upload. The other
                // branches put the outline back, which a recycled holder needs.
                viewHolder.llVideos.setBackground(null);
                viewHolder.ivUploadIndicate.setImageResource(R.drawable.svg_uploading_video);
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
            }else{
                System.out.println("############ else "+ss.getVideoUploadProgress()+"############");
                viewHolder.ivUploadIndicate.setImageResource(R.drawable.ic_upload);
                // Every branch that is not uploading turns swiping back on; the uploading branch
                // leaves that setting unchanged.
                viewHolder.swipeLayout.setSwipeEnabled(true);
                viewHolder.llVideos.setBackground(activity.getDrawable(R.drawable.rounded_gray_stroke));
                viewHolder.uploadProgress.setVisibility(View.GONE);
            }
        }else if(ss.getStatus().equals("ACTION_PROGRESS_COMPLETED")){
            System.out.println("############ ACTION_PROGRESS_COMPLETED "+ss.getVideoUploadProgress()+"############");
            viewHolder.ivUploadIndicate.setImageResource(R.drawable.ic_upload);
            viewHolder.swipeLayout.setSwipeEnabled(true);
            viewHolder.llVideos.setBackground(activity.getDrawable(R.drawable.rounded_gray_stroke));
            viewHolder.uploadProgress.setVisibility(View.GONE);
        }else{
            System.out.println("############ else "+ss.getVideoUploadProgress()+"############");
            viewHolder.ivUploadIndicate.setImageResource(R.drawable.ic_upload);
            viewHolder.swipeLayout.setSwipeEnabled(true);
            viewHolder.llVideos.setBackground(activity.getDrawable(R.drawable.rounded_gray_stroke));
            viewHolder.uploadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return sessionArr.size();
    }

    /**
     * Tells the swipe base class which view in each row is the SwipeLayout; every row uses the
     * same ID.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Only prints the session's progress; the row itself changes when it is bound again with the
     * session's stored status and progress.
     */
    public void setProgress(Session session){
        System.out.println("update "+session.getVideoUploadProgress());
    }
}
