/*
 * Lists the files in the app's download folder on external storage as RecyclerView rows, each
 * showing the file's name, a format icon and a readable size. updateList rebuilds the list from
 * disk and leaves out names that match an entry in DownloadService.downloadList. It also asks the
 * media scanner to index each file it lists. It runs once from the constructor and again whenever
 * a caller wants a fresh view. Each row offers delete, which confirms, deletes the file, updates
 * the MediaStore and removes only that row, and open, which hands the file to another app through
 * an ACTION_VIEW intent typed by its extension.
 */
package com.landania.videodownloader.DownloadManager.FinishedDownloads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.landania.videodownloader.DownloadManager.DownloadService;
import com.landania.videodownloader.DownloadManager.OngoingDownloads.OnGoingBean;
import com.landania.videodownloader.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class FinishedAdapter extends RecyclerView.Adapter<FinishedAdapter.Holder> {

    /**
     * Binary unit thresholds, each 1024 times the one before, so 1536 bytes shows as 1.5 KB.
     */
    private static double SPACE_KB = 1024;
    private static double SPACE_MB = 1024 * SPACE_KB;
    private static double SPACE_GB = 1024 * SPACE_MB;
    private static double SPACE_TB = 1024 * SPACE_GB;
    /**
     * FinishedDownloadsFragment reads this public list directly to decide whether to show the
     * empty message; each updateList call replaces it with a new instance rather than clearing it.
     */
    public ArrayList<File> data;
    private Context context;

    public FinishedAdapter(Context context) {
        this.context = context;

        updateList();
    }

    /**
     * Rebuilds data from scratch, then calls notifyDataSetChanged so every row is rebound; rows
     * follow the order File.listFiles returns, which has no sorting guarantee.
     */
    public void updateList() {
        data = new ArrayList<>();

        String dirName;
        // The hidden-folder flag is read again on every refresh, so changing it alters which
        // folder the next call lists.
        SharedPreferences settings = context.getSharedPreferences("downloadmanagerpreferences", Context.MODE_PRIVATE);
        boolean hiddenDwd = settings.getBoolean("prefskeypinset", false);
        if(hiddenDwd)
            dirName = context.getString(R.string.hidden_download_directory);
        else
            dirName = context.getString(R.string.download_directory);

        // With the flag off, the folder is the download_directory string resolved under the
        // external storage root.
        File downloadDirectory = new File(Environment.getExternalStorageDirectory(),
                dirName);

        // If the folder does not exist or cannot be listed, data stays empty and no rows are shown.
        final File[] files = downloadDirectory.listFiles();
        if (files != null) {
            for (File f : files) {
                boolean isOngoing = false;

                // Skip files that are still being downloaded
                String fileName = f.getName();
                // Names are compared against the in-progress list without regard to case, so
                // "Clip.mp4" is hidden while "clip.mp4" is still downloading.
                if (DownloadService.downloadList != null) {
                    for (OnGoingBean bean : DownloadService.downloadList) {
                        if (fileName.equalsIgnoreCase(bean.name)) {
                            isOngoing = true;
                            break;
                        }
                    }
                }

                // A file is listed only if all three checks pass: it is not in progress, it is not
                // the .nomedia marker, and its name has a dot, so files without an extension never
                // appear.
                if (!isOngoing)
                    if (!f.getName().equals(".nomedia"))
                        if (f.getName().contains("."))
                        {
                            data.add(f);

                            // On KitKat and later, each listed file triggers a scan broadcast on
                            // every refresh, so a folder of 20 files sends 20 broadcasts each time
                            // updateList runs.
                            refreshGallery(f);
                        }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An existing file is broadcast for scanning. For a missing file, its row is removed from the
     * MediaStore files table, which holds every media type, by path, and a failure there is only
     * logged. Below KitKat this does nothing.
     */
    private void refreshGallery(File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (f.exists()) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(f);
                intent.setData(uri);
                context.sendBroadcast(intent);
            }
            else {
                try
                {
                    context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{f.getPath()});
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is inflated with attachToRoot false because RecyclerView adds the view to its
        // parent itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_finished_download, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        File f = data.get(position);
        String fileName = f.getName();

        String extension = "";
        try
        {
            // The extension is the text after the last dot, so "clip.final.mp4" yields "mp4".
            // Every name in data has a dot, and "video." yields an empty string, which falls
            // through to the generic icon.
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        catch (Exception e)
        {
            extension = "";
        }

        // Only mp4 and 3gp/3gpp get their own icons, matched without regard to case so "MP4" also
        // counts; any other extension uses the generic file icon.
        if (extension.equalsIgnoreCase("mp4"))
            holder.ivFileFormat.setImageResource(R.drawable.ic_mp4_file);
        else if (extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("3gpp"))
            holder.ivFileFormat.setImageResource(R.drawable.ic_3gp_file);
        else
            holder.ivFileFormat.setImageResource(R.drawable.ic_file);

        holder.tvFileName.setText(fileName);
        holder.tvFileSize.setText(getFileSize(f.length()));

    }

    @Override
    public int getItemCount() {

        return data.size();
    }

    /**
     * Picks the largest binary unit the size reaches and formats the quotient with at most two
     * decimals, e.g. 5,242,880 bytes gives "5 MB" and 1,500,000 bytes gives "1.43 MB".
     */
    private static String getFileSize(long size) {
        String spaceString;
        // A default DecimalFormat follows the device locale, so separators vary, e.g. 1000 bytes
        // may print as "1,000 Byte(s)".
        NumberFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        double spaceInDouble = size;

        try {
            if (spaceInDouble < SPACE_KB)
                spaceString = format.format(size) + " Byte(s)";
            else if (size < SPACE_MB)
                spaceString = format.format(size / SPACE_KB) + " KB";
            else if (size < SPACE_GB)
                spaceString = format.format(size / SPACE_MB) + " MB";
            else if (size < SPACE_TB)
                spaceString = format.format(size / SPACE_GB) + " GB";
            else
                spaceString = format.format(size / SPACE_TB) + " TB";
        } catch (Exception e) {
            // The fallback prints the raw byte count with no grouping or unit scaling.
            spaceString = size + " Byte(s)";
        }
        return spaceString;
    }

    /**
     * Holds one row's views and wires its two click areas; each listener reads the row's adapter
     * position at click time rather than the position it was bound at, so it still finds the right
     * file after earlier rows are removed.
     */
    public class Holder extends RecyclerView.ViewHolder {

        private ImageView ivFileFormat;
        private TextView tvFileName, tvFileSize;
        private ConstraintLayout clDelete, clOpen;

        public Holder(View itemView) {
            super(itemView);


            tvFileName = (TextView) itemView.findViewById(R.id.tvFileName);
            tvFileSize = (TextView) itemView.findViewById(R.id.tvFileSize);
            ivFileFormat = (ImageView) itemView.findViewById(R.id.ivFileFormat);
            clDelete = (ConstraintLayout) itemView.findViewById(R.id.clDelete);
            clOpen = (ConstraintLayout) itemView.findViewById(R.id.clOpen);

            clDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    // The position and file are captured when the dialog opens, and the Delete
                    // button later uses these captured values.
                    final int pos = getAdapterPosition();
                    final File file = data.get(pos);
                    alert.setTitle("Delete file");
                    alert.setMessage("Sure you want to delete file '" + file.getName() + "' ?");

                    alert.setNegativeButton("Cancel", null);
                    alert.setPositiveButton("Delete",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The row is removed only when the file system reports a
                                    // successful delete; otherwise the dialog closes and the row
                                    // stays.
                                    boolean isDeleted = file.delete();

                                    if (isDeleted) {
                                        // The file no longer exists at this point, so
                                        // refreshGallery takes the branch that deletes the
                                        // MediaStore row for this path.
                                        refreshGallery(file);
                                        data.remove(pos);
                                        // Notifying a single removal, rather than rebuilding the
                                        // list, reaches the fragment's observer through
                                        // onItemRangeRemoved so it can update the empty message.
                                        notifyItemRemoved(pos);
                                    }
                                }
                            });
                    alert.show();
                }
            });

            clOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int pos = getAdapterPosition();
                    File file = data.get(pos);

                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);

                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    String fileName = file.getName();
                    // Uses the same last-dot rule as onBindViewHolder; the MIME lookup returns
                    // null for an extension with no known mapping, which leaves the intent with
                    // only a data URI.
                    fileName = fileName.substring(fileName.lastIndexOf(".") + 1);
                    String mimeType = myMime.getMimeTypeFromExtension(fileName);
                    intent.setDataAndType(Uri.fromFile(file), mimeType);

                    context.startActivity(intent);
                }
            });
        }
    }
}
