/*
 * Shows the finished-downloads list, or an empty-state icon and text when the list is empty.
 * onCreateView builds a FinishedAdapter and watches its row removals through a data observer.
 * While attached, the fragment listens for DownloadService broadcasts so that a finished download
 * rescans the folder. onAttach registers the receiver and onDetach unregisters it, so the two
 * calls stay paired.
 */
package com.landania.videodownloader.DownloadManager.FinishedDownloads;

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

public class FinishedDownloadsFragment extends Fragment {

    private FinishedAdapter adapter;
    private RecyclerView rvFinishedDownloads;
    private ImageView ivNoFiles;
    private TextView tvNoFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_finished_downloads,container,false);

        tvNoFiles = (TextView) view.findViewById(R.id.tvNoFiles);
        ivNoFiles = (ImageView) view.findViewById(R.id.ivNoFiles);
        rvFinishedDownloads = (RecyclerView) view.findViewById(R.id.rvFinishedDownloads);

        // The adapter lists the folder in its constructor, so data is already filled when
        // updateMessage runs below.
        adapter = new FinishedAdapter(getActivity());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        rvFinishedDownloads.setLayoutManager(layoutManager);
        rvFinishedDownloads.setAdapter(adapter);
        // A row deleted in the adapter updates the empty state too.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateMessage();
            }
        });

        updateMessage();

        return view;
    }

    /**
     * Shows the empty message exactly when the adapter's list is empty; it runs at creation, after
     * each row removal and after each rescan.
     */
    private void updateMessage()
    {
        if(adapter.data != null) {
            if (adapter.data.size() > 0) {
                ivNoFiles.setVisibility(View.GONE);
                tvNoFiles.setVisibility(View.GONE);
            } else {
                ivNoFiles.setVisibility(View.VISIBLE);
                tvNoFiles.setVisibility(View.VISIBLE);
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The kind of event comes from an extra, not from the intent's action. The filter
            // matches only the shared DOWNLOAD_BROADCAST action.
            String action = intent.getStringExtra(DownloadService.ACTION);

            if(DownloadService.DOWNLOAD_FINISH.equalsIgnoreCase(action))
            {
                // Rescans the whole folder rather than adding one row, so the list again reflects
                // the disk and the in-progress filter.
                adapter.updateList();
                updateMessage();
            }
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listening lasts from attach to detach, so broadcasts sent while the fragment is detached
        // are never seen.
        context.registerReceiver(receiver, new IntentFilter(DownloadService.DOWNLOAD_BROADCAST));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with the registration in onAttach, so the receiver stops getting broadcasts once
        // the fragment leaves its activity.
        getActivity().unregisterReceiver(receiver);
    }
}
