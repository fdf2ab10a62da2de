/*
 * Shows the in-progress downloads and keeps the list in step with DownloadService through
 * broadcasts. While the fragment is attached, the receiver reads the kind of event from the ACTION
 * extra and the row position from DOWNLOAD_POS. It then rebinds, removes or inserts that one row
 * in OnGoingAdapter. The empty message follows the size of DownloadService.downloadList rather
 * than the adapter's list.
 */
package com.landania.videodownloader.DownloadManager.OngoingDownloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landania.videodownloader.DownloadManager.DownloadService;
import com.landania.videodownloader.R;

public class OnGoingDownloadFramgent extends Fragment {

    private OnGoingAdapter adapter;
    private RecyclerView rvOngoingDownloads;
    private ImageView ivNoDownload;
    private TextView tvNoDownload;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_on_going_download, container, false);

        rvOngoingDownloads = (RecyclerView) view.findViewById(R.id.rvOngoingDownloads);
        ivNoDownload = (ImageView) view.findViewById(R.id.ivNoDownload);
        tvNoDownload = (TextView) view.findViewById(R.id.tvNoDownload);

        // This runs before the adapter exists, which works because updateMessage reads only the
        // service list.
        updateMessage();
        adapter = new OnGoingAdapter(getActivity());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvOngoingDownloads.setLayoutManager(layoutManager);
        rvOngoingDownloads.setAdapter(adapter);

        return view;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(DownloadService.ACTION);

            // Broadcasts that lack the extra, or arrive before onCreateView has built the adapter,
            // are dropped.
            if (action == null || adapter == null)
                return;

            if (action.equalsIgnoreCase(DownloadService.REFRESH_LIST)) {
                // A progress update rebinds one row in place; a missing position defaults to -1
                // and, like one past the end, is ignored.
                final int pos = intent.getIntExtra(DownloadService.DOWNLOAD_POS, -1);
                if (pos >= 0 && pos < adapter.getItemCount())
                    adapter.notifyItemChanged(pos);

            } else if (action.equalsIgnoreCase(DownloadService.DOWNLOAD_FINISH)) {
                final int pos = intent.getIntExtra(DownloadService.DOWNLOAD_POS, -1);
                if (pos >= 0) {
                    // removeItem checks the upper bound itself, so only negative positions are
                    // filtered here.
                    adapter.removeItem(pos);
                }
                // Both finish and cancel recheck the empty message from the service list after
                // removing the row.
                updateMessage();
            } else if (action.equalsIgnoreCase(DownloadService.DOWNLOAD_CANCEL)) {
                final int pos = intent.getIntExtra(DownloadService.DOWNLOAD_POS, -1);
                if (pos >= 0) {
                    adapter.removeItem(pos);
                }
                updateMessage();
            } else if (action.equalsIgnoreCase(DownloadService.DOWNLOAD_PAUSED)) {
                final int pos = intent.getIntExtra(DownloadService.DOWNLOAD_POS, -1);
                if (pos >= 0 && pos < adapter.getItemCount())
                    adapter.notifyItemChanged(pos);

            } else if (action.equalsIgnoreCase(DownloadService.DOWNLOAD_STARTED)) {
                final int pos = intent.getIntExtra(DownloadService.DOWNLOAD_POS, -1);

                // The new item is read from the service list at the broadcast position, so it must
                // already be there; pos may equal the adapter's count, which appends the item at
                // the end.
                if (pos >= 0 && DownloadService.downloadList != null
                        && pos < DownloadService.downloadList.size()
                        && pos <= adapter.getItemCount())
                    adapter.insertItem(DownloadService.downloadList.get(pos), pos);
                updateMessage();
            }
        }
    };

    /**
     * With a null service list neither view is touched, so they keep their current visibility.
     */
    private void updateMessage() {

        if (DownloadService.downloadList != null) {
            if (DownloadService.downloadList.size() < 1) {
                ivNoDownload.setVisibility(View.VISIBLE);
                tvNoDownload.setVisibility(View.VISIBLE);
            } else {
                ivNoDownload.setVisibility(View.GONE);
                tvNoDownload.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on the activity context for as long as the fragment is attached. The kind of
        // each broadcast is carried in the DownloadService.ACTION extra.
        context.registerReceiver(receiver, new IntentFilter(DownloadService.DOWNLOAD_BROADCAST));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with onAttach, so the receiver stops getting broadcasts once the fragment is
        // detached.
        getActivity().unregisterReceiver(receiver);
    }
}
