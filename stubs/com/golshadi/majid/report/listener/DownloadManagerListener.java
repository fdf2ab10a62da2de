/*
 * Stand-in for the download library com.golshadi.majid, which no registry here serves: a small
 * working replacement written from DownloadService's calls. The callbacks of a download, made on
 * the task's own thread. The rebuild callbacks are never made, as each task is fetched whole in
 * one file.
 */
package com.golshadi.majid.report.listener;

public interface DownloadManagerListener {

    void OnDownloadStarted(long taskId);

    void OnDownloadPaused(long taskId);

    void onDownloadProcess(long taskId, double percent, long downloadedLength);

    void OnDownloadFinished(long taskId);

    void OnDownloadRebuildStart(long taskId);

    void OnDownloadRebuildFinished(long taskId);

    void OnDownloadCompleted(long taskId);

    void connectionLost(long taskId);
}
