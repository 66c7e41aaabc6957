package com.cylanex.sdk.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 以 content:// 地址共享文件（拍照输出、裁剪输入），可共享的目录由
 * meta-data "android.support.FILE_PROVIDER_PATHS" 指向的xml配置
 */
public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * Default projection for query when the caller passes none.
     */
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Taken from the manifest ProviderInfo in attachInfo; getFileForUri needs it to find this
     * provider's root table.
     */
    private String authority;

    @Override
    public boolean onCreate() {
        // No setup here; roots are parsed per request.
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        authority = info.authority;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            // Canonical form resolves symbolic links and ".." so the prefix test compares it with
            // roots stored in the same canonical form.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("无法解析文件路径：" + file);
        }
        Map.Entry<String, File> mostSpecific = null;
        for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (isUnder(path, rootPath)
                    && (mostSpecific == null || rootPath.length() > mostSpecific.getValue().getPath().length())) {
                mostSpecific = root;
            }
        }
        if (mostSpecific == null) {
            throw new IllegalArgumentException("文件不在共享目录中：" + path);
        }
        // Drops the root path and the slash after it, leaving the part below the root.
        String relative = path.substring(mostSpecific.getValue().getPath().length() + 1);
        // The root name is fully encoded while the relative part keeps its "/" separators, so
        // getFileForUri can split at the first "/" after the leading one.
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(mostSpecific.getKey()) + '/' + Uri.encode(relative, "/"))
                .build();
    }

    private static boolean isUnder(String path, String rootPath) {
        // The added slash stops a sibling such as /x/yz from counting as under /x/y.
        return path.equals(rootPath) || path.startsWith(rootPath + "/");
    }

    private static Map<String, File> getRoots(Context context, String authority) {
        try {
            return parseRoots(context, authority);
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("解析 " + META_DATA_FILE_PROVIDER_PATHS + " 失败", e);
        }
    }

    private static Map<String, File> parseRoots(Context context, String authority) throws IOException, XmlPullParserException {
        PackageManager pm = context.getPackageManager();
        // Resolves the provider declared for this authority together with its meta-data, which
        // lets the static getUriForFile reach the same configuration as a running instance.
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("未找到authority为 " + authority + " 的FileProvider");
        }
        XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
        if (in == null) {
            throw new IllegalArgumentException("缺少 " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }
        Map<String, File> roots = new HashMap<>();
        try {
            int type;
            // Each start tag is read as one root: its name attribute becomes the URI segment and
            // its path attribute is resolved against the tag's base directory. Unknown tags,
            // including the enclosing element, have no base and are skipped. A repeated name
            // overwrites the earlier entry.
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = getBaseDir(context, in.getName());
                if (base == null) {
                    continue;
                }
                roots.put(in.getAttributeValue(null, "name"),
                        new File(base, in.getAttributeValue(null, "path")).getCanonicalFile());
            }
        } finally {
            in.close();
        }
        return roots;
    }

    /**
     * The external-files base is null when shared storage is unavailable, which also makes
     * parseRoots skip that tag.
     */
    private static File getBaseDir(Context context, String tag) {
        switch (tag) {
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            default:
                return null;
        }
    }

    /**
     * Reverses getUriForFile: the encoded path "/name/rest" is split at the first "/" after index
     * 0, both halves are decoded, and the name selects the root.
     */
    private File getFileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getEncodedPath();
        if (path == null) {
            throw new FileNotFoundException("无效地址：" + uri);
        }
        // A path with no second slash, such as "/cache", has no relative part and is rejected.
        int splitIndex = path.indexOf('/', 1);
        if (splitIndex < 0) {
            throw new FileNotFoundException("无效地址：" + uri);
        }
        String name = Uri.decode(path.substring(1, splitIndex));
        String relative = Uri.decode(path.substring(splitIndex + 1));
        File root = getRoots(getContext(), authority).get(name);
        if (root == null) {
            throw new FileNotFoundException("未配置的共享目录：" + uri);
        }
        File file;
        try {
            // Canonicalising after decoding resolves ".." segments, so the check below sees where
            // the file really lies.
            file = new File(root, relative).getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException("无法解析文件路径：" + uri);
        }
        // Example: "/cache/../../other" canonicalises to a path outside the cache root and is
        // refused with a SecurityException rather than FileNotFoundException.
        if (!isUnder(file.getPath(), root.getPath())) {
            throw new SecurityException("文件不在共享目录中：" + uri);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFileForUri(uri);
        } catch (FileNotFoundException e) {
            // An unresolvable URI gives a null cursor instead of an exception.
            return null;
        }
        // Only the display-name and size columns are filled; any other requested column stays null
        // in the single row.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes only from the lower-cased extension of the last path segment; a
        // missing or unknown extension falls back to a generic binary type.
        String name = uri.getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings such as "r" or "rw" into open flags; the file is resolved with
        // the same root check as query.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("不支持插入");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("不支持更新");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // Gives 1 when the file was deleted and 0 when deletion failed or the URI did not
            // resolve; a SecurityException from a path outside its root still propagates.
            return getFileForUri(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
