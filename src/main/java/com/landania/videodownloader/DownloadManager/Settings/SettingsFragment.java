/*
 * Turns PIN protection for downloads on and off, and lets the user change the PIN, from a settings
 * screen. The on/off state and the PIN are kept in a private SharedPreferences file. The pinSet
 * field mirrors the stored flag, so the switch listener can tell a real change from the switch
 * being set to the state it already has. Setting a PIN renames the download folder to its hidden
 * name and adds a .nomedia file. Removing it renames the folder back and deletes that file. In
 * both cases the media store is then refreshed for each file in the folder.
 */
package com.landania.videodownloader.DownloadManager.Settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.landania.videodownloader.R;

import java.io.File;
import java.io.IOException;

public class SettingsFragment extends Fragment {
    /**
     * Opened in onCreateView and used by both listeners, so neither listener may run before the
     * view is created.
     */
    private SharedPreferences prefs;
    private Switch switchPINProtect;
    private TextView tvChangePIN;
    private LinearLayout llDivider2;
    /**
     * Cached copy of the stored prefskeypinset flag. Each path that writes that flag also updates
     * this field, so the two stay equal while the fragment is alive.
     */
    private boolean pinSet = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        prefs = getActivity().getSharedPreferences("downloadmanagerpreferences", Activity.MODE_PRIVATE);
        // Read before setChecked below, so when the listener fires for a stored true value it
        // finds pinSet already true and does nothing.
        pinSet = prefs.getBoolean("prefskeypinset", false);

        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        switchPINProtect = (Switch) v.findViewById(R.id.switchPINProtect);
        tvChangePIN = (TextView) v.findViewById(R.id.tvChangePIN);
        llDivider2 = (LinearLayout) v.findViewById(R.id.llDivider2);

        switchPINProtect.setOnCheckedChangeListener(switchListener);
        // When pinSet is false and the switch is already off, setChecked does not fire the
        // listener. When pinSet is true, the listener runs but neither of its branches matches.
        switchPINProtect.setChecked(pinSet);
        if (pinSet) {
            showChangePin();
        }

        tvChangePIN.setOnClickListener(changePinListener);
        return v;
    }

    /**
     * Acts only on real transitions. On with no PIN opens the set-PIN dialog, and off with a PIN
     * removes protection. Switching back to false after a cancel finds pinSet false, so nothing
     * else runs.
     */
    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked && !pinSet) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                View cView = LayoutInflater.from(getActivity()).inflate(R.layout.pin_alert_dilog, null);
                final EditText etPin = (EditText) cView.findViewById(R.id.etPin);
                final EditText etPinConfirm = (EditText) cView.findViewById(R.id.etPinConfirm);
                alert.setTitle("Enter PIN (4 digit)");
                alert.setCancelable(false);
                alert.setView(cView);
                // The positive button gets no handler here. Its click listener is set in onShow
                // instead, so a failed check leaves the dialog open rather than letting the
                // default handler close it.
                alert.setPositiveButton("Ok", null);
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so Cancel is the only way out without a
                        // PIN. Unchecking the switch keeps it matching the stored state.
                        switchPINProtect.setChecked(false);
                    }
                });
                final AlertDialog dilog = alert.create();
                dilog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button ok = dilog.getButton(AlertDialog.BUTTON_POSITIVE);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                etPin.setError(null);
                                String sPin = etPin.getText().toString().trim();
                                String sPinConfirm = etPinConfirm.getText().toString().trim();

                                // Counts characters after trimming. For example, " 1234 " becomes
                                // "1234", length 4, and is accepted. "123" is rejected and the
                                // dialog stays open.
                                if (sPin.length() == 4) {
                                    if (sPin.equals(sPinConfirm)) {
                                        dilog.dismiss();
                                        showChangePin();
                                        // The flag, the cached field and the folder state change
                                        // together only after both entries match, so a cancelled
                                        // or mismatched entry leaves everything as it was.
                                        pinSet = true;
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("prefskeypinset", true);
                                        editor.putString("prefskeypinvalue", sPin).commit();
                                        // Called after the preferences are committed. If the
                                        // rename inside fails, the PIN stays set even though the
                                        // folder keeps its visible name.
                                        hideFolder();
                                        Toast.makeText(getActivity(), "PIN Set", Toast.LENGTH_SHORT).show();
                                    } else {
                                        etPin.setError("PINs do not match");
                                        etPin.setText("");
                                        etPinConfirm.setText("");
                                        etPin.requestFocus();
                                    }

                                } else {
                                    etPin.setError("Enter 4 digit PIN");
                                }
                            }
                        });
                    }
                });
                dilog.show();

            } else if (pinSet && !isChecked) {
                tvChangePIN.setVisibility(View.GONE);
                llDivider2.setVisibility(View.GONE);
                prefs.edit().putBoolean("prefskeypinset", false).commit();
                unhideFolder();
                Toast.makeText(getActivity(), "PIN Removed", Toast.LENGTH_SHORT).show();
                // Updated last, after the folder is restored, while the switch is already
                // unchecked.
                pinSet = false;
            }
        }
    };

    /**
     * Checks the entered current PIN against the value saved in the preferences, then applies the
     * same length and match rules as when a PIN is first set. The folder is not touched because it
     * is already hidden.
     */
    View.OnClickListener changePinListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            View cView = LayoutInflater.from(getActivity()).inflate(R.layout.pin_change_alert_dilog, null);
            final EditText etCurrentPin = (EditText) cView.findViewById(R.id.etCurrentPin);
            final EditText etPin = (EditText) cView.findViewById(R.id.etPin);
            final EditText etPinConfirm = (EditText) cView.findViewById(R.id.etPinConfirm);
            // Read once when the dialog opens. Every Ok press in this dialog compares against this
            // snapshot.
            final String sStoredPin = prefs.getString("prefskeypinvalue","");
            alert.setTitle("Change PIN");
            alert.setCancelable(false);
            alert.setView(cView);
            alert.setPositiveButton("Ok", null);
            alert.setNegativeButton("Cancel", null);
            final AlertDialog dilog = alert.create();
            dilog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button ok = dilog.getButton(AlertDialog.BUTTON_POSITIVE);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            etPin.setError(null);
                            etCurrentPin.setError(null);
                            String sCurrentPin = etCurrentPin.getText().toString().trim();

                            // If the preference were missing, the fallback is an empty string, so
                            // only an empty current-PIN field would match.
                            if(sCurrentPin.equals(sStoredPin)){
                                String sPin = etPin.getText().toString().trim();
                                String sPinConfirm = etPinConfirm.getText().toString().trim();

                                if (sPin.length() == 4) {
                                    if (sPin.equals(sPinConfirm)) {
                                        dilog.dismiss();
                                        showChangePin();
                                        pinSet = true;
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("prefskeypinset", true);
                                        editor.putString("prefskeypinvalue", sPin).commit();
                                        Toast.makeText(getActivity(), "PIN Changed", Toast.LENGTH_SHORT).show();
                                    } else {
                                        etPin.setError("PINs do not match");
                                        etPin.setText("");
                                        etPinConfirm.setText("");
                                        etPin.requestFocus();
                                    }

                                } else {
                                    // Unlike the set-PIN dialog, a length failure here also clears
                                    // both new-PIN fields.
                                    etPin.setError("Enter 4 digit PIN");
                                    etPin.requestFocus();
                                    etPin.setText("");
                                    etPinConfirm.setText("");
                                }
                            }else {
                                // A wrong current PIN clears all three fields, so the user must
                                // start over.
                                etCurrentPin.setError("Wrong PIN");
                                etCurrentPin.requestFocus();
                                etPin.setText("");
                                etPinConfirm.setText("");
                                etCurrentPin.setText("");
                            }
                        }
                    });
                }
            });
            dilog.show();
        }
    };

    /**
     * The file list is taken before the rename, so it holds the old paths, which no longer exist
     * once the rename succeeds. refreshGallery therefore deletes their media store rows instead of
     * scanning them.
     */
    private void hideFolder() {
        File openFolder = new File(Environment.getExternalStorageDirectory(), getActivity().getString(R.string.download_directory));
        final File[] files = openFolder.listFiles();
        File hiddenFolder = new File(Environment.getExternalStorageDirectory(), getActivity().getString(R.string.hidden_download_directory));
        // renameTo reports failure by returning false. In that case no .nomedia file is made and
        // the media store is left unchanged.
        if (openFolder.renameTo(hiddenFolder)) {
            // Check for .nomedia file
            File nomedia = new File(hiddenFolder.getPath(), ".nomedia");
            if (!nomedia.exists()) {
                try {
                    // A failure to create the marker is only logged. The folder stays renamed
                    // either way.
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            refreshGallery(files);
        }
    }

    /**
     * Reverses hideFolder. Here the list is taken after the rename, so the paths point at the
     * restored folder and each existing file is sent to the media scanner.
     */
    private void unhideFolder() {
        File openFolder = new File(Environment.getExternalStorageDirectory(), getActivity().getString(R.string.download_directory));
        File hiddenFolder = new File(Environment.getExternalStorageDirectory(), getActivity().getString(R.string.hidden_download_directory));
        if (hiddenFolder.renameTo(openFolder)) {
            // Delete .nomedia file
            File nomedia = new File(openFolder.getPath(), ".nomedia");
            if (nomedia.exists()) {
                // The marker is removed so media scanners index the folder's contents again.
                nomedia.delete();
            }
            // Also returns the now-absent .nomedia path if it was present. refreshGallery sends
            // that path to the delete branch, because the file no longer exists.
            final File[] files = openFolder.listFiles();
            refreshGallery(files);
        }
    }

    /**
     * Shows the change-PIN link and the divider next to it. They are hidden again only by the
     * switch-off branch.
     */
    private void showChangePin(){
        tvChangePIN.setVisibility(View.VISIBLE);
        llDivider2.setVisibility(View.VISIBLE);
    }

    /**
     * For each path, an existing file is announced to the media scanner so it can be indexed, and
     * a missing file has its row removed by path. Nothing is done on versions below KitKat.
     */
    private void refreshGallery(File[] files){
        for (File file : files) {
            // Tell the media scanner about the new file so that it is immediately available to the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (file.exists()) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    // One broadcast per file. For example, a folder holding two videos after
                    // unhiding sends two scan requests.
                    getActivity().sendBroadcast(mediaScanIntent);
                } else {
                    // delete non-existing file from MediaStore
                    try {
                        // The entry is removed from the files table, which holds every media type;
                        // rows are matched on their stored file path.
                        getActivity().getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
                    } catch (Exception e) {
                        // A failed delete is logged and the loop goes on to the next file.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
