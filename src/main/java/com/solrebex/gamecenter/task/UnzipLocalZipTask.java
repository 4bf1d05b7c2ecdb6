/*
 * Unzips a local archive on a background thread while a progress dialog shows the current entry
 * name and progress, then hands the result list to the callback on the main thread. onPreExecute
 * shows the dialog, and doInBackground drives UnzipUtil, whose listener feeds publishProgress and
 * the shared mProcessedName field. onProgressUpdate reads both to set the dialog message, and
 * onPostExecute passes the list on. After a valid result, the archive's folder may be remembered
 * through MyApplication.addCustomDir.
 */
package com.solrebex.gamecenter.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solrebex.gamecenter.MyApplication;
import com.solrebex.gamecenter.R;
import com.solrebex.gamecenter.utilities.Dev_Mounts;
import com.solrebex.gamecenter.utilities.OnUnzipProgressChangedListener;
import com.solrebex.gamecenter.utilities.TranslateUtil;
import com.solrebex.gamecenter.utilities.UnzipUtil;
import com.solrebex.lib.utilities.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnzipLocalZipTask extends AsyncTask<Void, Integer, ArrayList<String>> {
    private UnzipLocalZipCallback callback;
    private ProgressDialog dialog;
    private String path, target;
    /**
     * The listener writes this on the background thread and onProgressUpdate reads it on the main
     * thread; it stays null until the listener first reports a name.
     */
    private String mProcessedName;

    public UnzipLocalZipTask(ProgressDialog dialog, String path, String target, UnzipLocalZipCallback callback) {
        super();
        this.path = path;
        this.target = target;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.show();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        UnzipUtil unzip = new UnzipUtil(path, target);
        unzip.setProgressChangedListener(new OnUnzipProgressChangedListener() {

            @Override
            public void onProgressChanged(int progress, int progressType) {
                // publishProgress delivers onto the main thread, so onProgressUpdate gets
                // values[0] as progress and values[1] as progressType.
                publishProgress(progress, progressType);
            }

            @Override
            public void onProgressNameChanged(String name) {
                mProcessedName = name;
            }

        });
        ArrayList<String> result = unzip.unzips();
        // Only a result passing TextUtil.isValidate leads to recording the archive's folder, but
        // the result is returned either way.
        if (TextUtil.isValidate(result)) {
            cacheDir();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        super.onPostExecute(result);
        callback.onUnzipped(result);
    }

    private void cacheDir() {
        List<String> dirs = Dev_Mounts.getInstance().getAllStorageLocations();
        File file = new File(path);
        File dir1 = file.getParentFile();
        File dir2 = dir1.getParentFile();
        // Example: for path /a/b/c.zip, dir1 is /a/b and dir2 is /a, and /a/b is added only when
        // neither appears in the list from getAllStorageLocations.
        if (!dirs.contains(dir1.getAbsolutePath()) && !dirs.contains(dir2.getAbsolutePath())) {
            MyApplication.addCustomDir(dir1.getAbsolutePath());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Progress that arrives with no dialog, or after the dialog is dismissed, is dropped.
        if (dialog != null && dialog.isShowing()) {
            // a type of 0 reports a percentage, any other type reports megabytes
            if (values[1] == 0) {
                dialog.setMessage(TranslateUtil.translate(R.string.unzipping_progress, mProcessedName,
                        values[0] + "%"));
            } else {
                dialog.setMessage(TranslateUtil.translate(R.string.unzipping_progress, mProcessedName, values[0] + "M"));
            }
        }
    }
}
