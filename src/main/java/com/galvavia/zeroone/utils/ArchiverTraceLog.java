/*
 * Zips the app's recent ".log" files into "logs.zip" on a background thread and reports progress
 * to an optional listener. The listener's start callback runs before the work. The stop callback
 * runs afterwards with the archive, or with null when an I/O error occurred. The cancel callback
 * runs instead of the stop callback if the task was cancelled. Cancellation is checked before the
 * zip is created, between files and between buffer reads.
 */
package com.galvavia.zeroone.utils;

import android.os.AsyncTask;

import com.galvavia.zeroone.App;
import com.galvavia.zeroone.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiverTraceLog extends AsyncTask<Void, Void, File> {

    /**
     * The same size is used for the read array and for the BufferedInputStream around each source
     * file.
     */
    private final int SIZE_BUFFER = 2048;

    /**
     * May be null; every callback checks for this before calling it.
     */
    private ArchiverTraceLogListener mListener;

    public ArchiverTraceLog(ArchiverTraceLogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStartArchiving();
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File zipFile = null;
        ZipOutputStream out = null;
        //делает список файлов для архивации удоволетворяющие условию на время последней модификации
        String[] list = Config.getLogsDir(App.instance).list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File sel = new File(dir.getAbsolutePath(), filename);

                // Keeps a file only if it was modified within the last 345600000 ms (four days),
                // ends in ".log" in any letter case and is not a directory. For example, a file
                // last touched five days ago fails the first test.
                return sel.lastModified() + 345600000L >= System.currentTimeMillis()
                        && filename.toLowerCase().endsWith(".log") && !sel.isDirectory();
            }
        });

        // Returning here creates no zip at all, and AsyncTask then reports through onCancelled.
        if (isCancelled()) {
            return null;
        }

        try {
            // создаем zip файл
            zipFile = new File(App.instance.getFilesDir(), "logs.zip");
            // FileOutputStream truncates an existing "logs.zip", so each run replaces the previous
            // archive.
            FileOutputStream dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            // создаем директорию в архиве и помещаем все файлы в нее
            ZipEntry zipFolder = new ZipEntry("logs/");
            // A name ending in "/" marks a directory entry; every file entry below is named
            // "logs/" plus the file name.
            out.putNextEntry(zipFolder);

            byte data[] = new byte[SIZE_BUFFER];
            for (String fileName : list) {
                // Breaking keeps the entries written so far; the stream is still finished and
                // closed below.
                if (isCancelled()) {
                    break;
                }
                // открываем файл
                File file_src = new File(Config.getLogsDir(App.instance), fileName);
                FileInputStream fi = new FileInputStream(file_src);
                BufferedInputStream origin = new BufferedInputStream(fi, SIZE_BUFFER);
                try {
                    // записываем энтрей
                    ZipEntry entry = new ZipEntry(zipFolder.getName() + fileName);
                    out.putNextEntry(entry);

                    int count;
                    // пишем сами данные
                    while ((count = origin.read(data, 0, SIZE_BUFFER)) != -1) {
                        if (isCancelled()) {
                            break;
                        }
                        out.write(data, 0, count);
                    }
                } finally {
                    // Closes the source file even when writing the entry throws.
                    origin.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A null result tells onStopArchiving that archiving failed.
            zipFile = null;
        }

        //close the ZipOutputStream
        if (out != null) {
            try {
                // finish() writes the zip's central directory; without it the archive cannot be
                // read. This sits outside the main try so the stream is closed after an I/O error
                // too.
                out.finish();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                zipFile = null;
            }
        }

        return zipFile;
    }

    @Override
    protected void onPostExecute(File zipFile) {
        if (mListener != null) {
            mListener.onStopArchiving(zipFile);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel was requested, so the listener
     * never receives the file.
     */
    @Override
    protected void onCancelled(File zipFile) {
        if (mListener != null) {
            mListener.onCancelArchiving();
        }
    }

    /**
     * AsyncTask invokes all three methods on the UI thread.
     */
    public interface ArchiverTraceLogListener {
        public void onStartArchiving();

        public void onStopArchiving(File zipFile);

        public void onCancelArchiving();
    }
}
