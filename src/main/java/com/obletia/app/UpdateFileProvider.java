/*
 * Serves downloaded update packages from the app's external Downloads files directory. uriFor
 * builds a content URI with the package name plus ".updates" as its authority and the file name as
 * its only path segment. openFile maps that segment back to a file in the same directory. Only
 * read mode is served, every URI reports MainActivity.APK_MIME as its type, and the query and
 * write methods do nothing.
 */
package com.obletia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// 把下载目录中的更新安装包以只读 content:// 地址交给系统安装器
public class UpdateFileProvider extends ContentProvider {
    /**
     * Only file.getName() is kept, so openFile finds the file only if it lies directly in the
     * Downloads files directory.
     */
    static Uri uriFor(Context context, File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".updates")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return MainActivity.APK_MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "w", so the installer can
        // only read.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only: " + uri);
        }
        // The directory is resolved on each call, and the last path segment is looked up directly
        // inside it.
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
