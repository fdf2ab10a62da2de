/*
 * Shows the in-progress downloads as RecyclerView rows with name, icon, progress bar, completed
 * and total size, and a pause or resume control chosen from each item's paused flag. The
 * constructor copies the item references from DownloadService.downloadList once. After that the
 * adapter's own list changes only through removeItem and insertItem, which the fragment calls when
 * the service broadcasts. Row buttons pass the item's id and current row position to
 * DownloadService for cancel, pause and resume. The row itself is redrawn only when the fragment
 * later reacts to a broadcast.
 */
package com.landania.videodownloader.DownloadManager.OngoingDownloads;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landania.videodownloader.DownloadManager.DownloadService;
import com.landania.videodownloader.R;

import java.util.ArrayList;

public class OnGoingAdapter extends RecyclerView.Adapter<OnGoingAdapter.Holder> {

    private Context context;
    /**
     * Holds the same OnGoingBean objects as the service list, so field changes on those objects
     * show on the next bind, while additions and removals need the explicit insert and remove
     * calls.
     */
    public ArrayList<OnGoingBean> data;

    public OnGoingAdapter(Context context) {
        this.context = context;
        data = new ArrayList<>();

        // A null service list leaves data empty rather than null, so getItemCount still works.
        if (DownloadService.downloadList != null) {
            for (OnGoingBean dwd : DownloadService.downloadList
                    ) {
                data.add(dwd);
            }
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ongoing_download, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        OnGoingBean file = data.get(position);

        holder.tvFileName.setText(file.name);
        holder.ivFileFormat.setImageResource(file.icon);
        // The progress bar's default maximum is 100, so percent is drawn on a 0 to 100 scale
        // unless the layout sets another maximum.
        holder.progressBar.setProgress(file.percent);
        holder.tvProgress.setText(file.getCompletedSize());
        // Together with tvProgress this reads like "1.5 MB / 20 MB".
        holder.tvTotalSize.setText(" / " + file.getTotalSize());

        // The control names the action it will perform: Resume for a paused item, Pause otherwise.
        if (file.paused) {
            holder.tvPauseResume.setText(R.string.resume);
            holder.ivPauseResume.setImageResource(R.drawable.ic_resume_download);
        } else {
            holder.tvPauseResume.setText(R.string.pause);
            holder.ivPauseResume.setImageResource(R.drawable.ic_pause_download);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Positions outside 0 to size-1 are ignored, so a stale or repeated removal broadcast does
     * nothing instead of throwing.
     */
    public void removeItem(int pos) {
        if (data != null)
            if (pos >= 0) {
                if (pos < data.size()) {
                    data.remove(pos);
                    notifyItemRemoved(pos);
                }
            }
    }

    /**
     * A pos equal to size appends the item; a null item or a position outside 0 to size is
     * ignored.
     */
    public void insertItem(OnGoingBean dwd, int pos) {
        if (dwd == null || pos < 0 || pos > data.size())
            return;
        data.add(pos, dwd);
        notifyItemInserted(pos);
    }

    public class Holder extends RecyclerView.ViewHolder {

        private ImageView ivFileFormat, ivPauseResume, ivCancel;
        private TextView tvFileName, tvProgress, tvTotalSize, tvPauseResume, tvCancel;
        private ProgressBar progressBar;
        private ConstraintLayout clPauseResume, clCancel;

        public Holder(View itemView) {
            super(itemView);

            // The pause/resume label is bound from the view whose id in the row layout is
            // tvDelete.
            tvPauseResume = (TextView) itemView.findViewById(R.id.tvDelete);
            tvCancel = (TextView) itemView.findViewById(R.id.tvCancel);

            tvFileName = (TextView) itemView.findViewById(R.id.tvFileName);
            tvProgress = (TextView) itemView.findViewById(R.id.tvProgress);
            tvTotalSize = (TextView) itemView.findViewById(R.id.tvTotalSize);
            ivFileFormat = (ImageView) itemView.findViewById(R.id.ivFileFormat);
            ivPauseResume = (ImageView) itemView.findViewById(R.id.ivPauseResume);
            ivCancel = (ImageView) itemView.findViewById(R.id.ivCancel);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            clPauseResume = (ConstraintLayout) itemView.findViewById(R.id.clPauseResume);
            clCancel = (ConstraintLayout) itemView.findViewById(R.id.clCancel);

            clCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a row that is no longer placed, pos is RecyclerView.NO_POSITION (-1) and
                    // data.get throws; the catch then rebinds every row instead of cancelling.
                    int pos = getAdapterPosition();
                    try {
                        OnGoingBean file = data.get(pos);
                        // Passes both the id and the row position, because the fragment's receiver
                        // updates rows by the DOWNLOAD_POS extra, not by id.
                        DownloadService.cancelDownload(context, file.id, pos);
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }

                }
            });

            clPauseResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // A row that is being removed has no position and is left alone.
                    if (pos == RecyclerView.NO_POSITION) return;

                    OnGoingBean file = data.get(pos);

                    // The choice uses the flag as last bound; the label changes only when the
                    // fragment later calls notifyItemChanged for this position.
                    if (file.paused)
                        DownloadService.resumeDownload(context, file.id, pos);
                    else
                        DownloadService.pauseDownload(context, file.id, pos);
                }
            });

        }
    }
}
