/*
 * Offers two storage routes: Gson JSON strings kept in LocalStore under a key, and Java-serialized
 * objects kept in files by path. readObject and saveObject with a key are aliases of getObject and
 * putObject. Failures never reach the caller: reads return null, and writes or copies log a
 * warning through Logger and return. The directory helpers create the folder under the app cache
 * or files dir before returning it, and both copy helpers share one streaming loop.
 */
package com.lordavia.commonapi.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.gson.Gson;
import com.lordavia.commonapi.CommonApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Small caches: objects as JSON in LocalStore (getObject/putObject, readObject/saveObject),
 * Serializable objects in files (readObject/writeObject by path), and file helpers.
 */
public class JsonCache {
    private static final Gson gson = new Gson();

    public static <T> T getObject(String key, Class<T> clazz) {
        String json = LocalStore.getInstance().get(key);
        // An unset key and an empty string both return null before Gson runs.
        if (json == null || json.isEmpty()) return null;
        try {
            // Malformed JSON or a type mismatch lands in the catch and returns null, so a caller
            // cannot tell bad data from a missing key.
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger.warn("getObject error.", e);
            return null;
        }
    }

    /**
     * A null object clears the key.
     */
    public static void putObject(Object object, String key) {
        // A null value passed to put removes the entry, so a later getObject returns null.
        LocalStore.getInstance().put(key, object == null ? null : gson.toJson(object));
    }

    public static <T> T readObject(String key, Class<T> clazz) {
        return getObject(key, clazz);
    }

    public static void saveObject(Object object, String key) {
        putObject(object, key);
    }

    /**
     * Reads a Serializable written by writeObject; null when the file is missing or unreadable.
     */
    public static Object readObject(String path) {
        File file = new File(path);
        // A missing file returns null without a log line.
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The stored class must still be present and compatible, or the catch returns null.
            return in.readObject();
        } catch (Exception e) {
            Logger.warn("readObject error.", e);
            return null;
        }
    }

    /**
     * A null object deletes the file.
     */
    public static void writeObject(Object object, String path) {
        File file = new File(path);
        if (object == null) {
            delete(file);
            return;
        }
        // The path must include a directory, since getParentFile is null for a bare file name.
        file.getParentFile().mkdirs();
        // The FileOutputStream creates the file before writing, so a failed write can leave a
        // partial file behind.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            Logger.warn("writeObject error.", e);
        }
    }

    public static File getCacheDir(String name) {
        return getCacheDir(CommonApi.getInstance().getContext(), name);
    }

    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // mkdirs returns false when the folder already exists; the result is ignored, so repeated
        // calls do no harm.
        dir.mkdirs();
        return dir;
    }

    public static File getDir(String name) {
        return getDir(CommonApi.getInstance().getContext(), name);
    }

    public static File getDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static void delete(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a failed delete goes unreported.
            file.delete();
        }
    }

    public static void copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src)) {
            // dst is created or overwritten, and its folder must already exist because copy does
            // not create it.
            copy(in, new File(dst));
        } catch (Exception e) {
            Logger.warn("copyFile error.", e);
        }
    }

    public static void copyUriToFile(Uri uri, File file) {
        // A failed open or read is caught and logged, leaving the target file missing or partial.
        try (InputStream in = CommonApi.getInstance().getContext().getContentResolver().openInputStream(uri)) {
            copy(in, file);
        } catch (Exception e) {
            Logger.warn("copyUriToFile error.", e);
        }
    }

    private static void copy(InputStream in, File file) throws java.io.IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Stops on -1 at the end of the stream, writing at most 8192 bytes per pass. A
            // 20000-byte source takes three writes: 8192, 8192 and 3616.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The display name of a content or file uri.
     */
    public static FileInfo queryFileInfo(Uri uri, Context context) {
        // The last path segment is the fallback name when the query fails, returns no row or has
        // no display name.
        String name = uri.getLastPathSegment();
        // query may return null, which the check below skips; try-with-resources ignores a null
        // resource.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) name = cursor.getString(index);
            }
        } catch (Exception e) {
            Logger.warn("queryFileInfo error.", e);
        }
        return new FileInfo(name);
    }

    public static class FileInfo {
        private final String name;

        FileInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
