/*
 * Stand-in for the download library com.golshadi.majid, which no registry here serves: a small
 * working replacement written from DownloadService's calls. It fetches each task over HTTP in one
 * connection on a thread of its own, and a paused task goes on from where it stopped.
 */
package com.golshadi.majid.core;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.golshadi.majid.report.ReportStructure;
import com.golshadi.majid.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManagerPro {

    private static class Task {
        int id;
        String url;
        String name;
        String type;
        File file;
        long size;
        /** The thread fetching the task; null while it is paused. */
        volatile Thread worker;
    }

    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private int lastId = 0;
    private File folder;
    private volatile DownloadManagerListener listener;

    /**
     * Files go to the folder of that name under external storage. maxChunks is not used: a task
     * is fetched in one connection.
     */
    public void init(String folderName, int maxChunks, DownloadManagerListener listener) {
        this.folder = new File(Environment.getExternalStorageDirectory(), folderName);
        this.listener = listener;
    }

    /**
     * The file is saveName with the URL's extension. Without overwrite, an existing file is kept
     * and the task takes the first free name.
     */
    public synchronized int addTask(String saveName, String url, boolean overwrite, boolean priority) {
        Task task = new Task();
        task.id = ++lastId;
        task.url = url;
        task.type = MimeTypeMap.getFileExtensionFromUrl(url);
        task.name = saveName;
        folder.mkdirs();
        for (int n = 1; !overwrite && new File(folder, task.name + "." + task.type).exists(); n++) {
            task.name = saveName + "-" + n;
        }
        task.file = new File(folder, task.name + "." + task.type);
        tasks.put(task.id, task);
        return task.id;
    }

    public void startDownload(int id) throws IOException {
        final Task task = tasks.get(id);
        if (task == null) {
            throw new IOException("No download task " + id);
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(task);
            }
        }, "Download " + id);
        task.worker = worker;
        worker.start();
    }

    private void fetch(Task task) {
        Thread me = Thread.currentThread();
        try {
            long done = task.file.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            long length = connection.getContentLengthLong();
            task.size = length < 0 ? 0 : done + length;
            if (task.worker != me) {
                return;
            }
            listener.OnDownloadStarted(task.id);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(task.file, append)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // A paused task's thread writes and reports nothing more.
                    synchronized (task) {
                        if (task.worker != me) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        listener.onDownloadProcess(task.id, task.size > 0 ? done * 100.0 / task.size : 0, done);
                    }
                }
            }
            synchronized (task) {
                if (task.worker != me) {
                    return;
                }
                if (done < task.size) {
                    throw new IOException("Connection closed at " + done + " of " + task.size + " bytes");
                }
                task.worker = null;
            }
            listener.OnDownloadFinished(task.id);
            listener.OnDownloadCompleted(task.id);
        } catch (IOException e) {
            // A failure after a pause is the pause's own doing.
            if (task.worker == me) {
                listener.connectionLost(task.id);
            }
        }
    }

    /**
     * Stops the transfer and keeps the partial file: once it returns, the task's thread writes
     * and reports nothing more, even if it is still waiting for data.
     */
    public void pauseDownload(int id) {
        Task task = tasks.get(id);
        if (task == null) {
            return;
        }
        synchronized (task) {
            task.worker = null;
        }
        listener.OnDownloadPaused(id);
    }

    public void delete(int id, boolean deleteFile) {
        Task task = tasks.remove(id);
        if (task != null && deleteFile) {
            task.file.delete();
        }
    }

    public ReportStructure singleDownloadStatus(int id) {
        Task task = tasks.get(id);
        if (task == null) {
            return null;
        }
        ReportStructure report = new ReportStructure();
        report.name = task.name;
        report.type = task.type;
        report.fileSize = task.size;
        return report;
    }
}
