// Stand-in for the system's document provider behind the folder picker: serves folders of this
// machine to DocumentFile. A document id is the file's absolute path, so a folder's tree URI is
// DocumentsContract.buildTreeDocumentUri(authority, path). It extends ContentProvider, not
// DocumentsProvider, whose five-argument query, the one DocumentFile reaches here, is final.
package com.telritia.filehelper.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends ContentProvider {
    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String METHOD_DELETE_DOCUMENT = "android:deleteDocument";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File document = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] rows = children ? document.listFiles() : document.exists() ? new File[] {document} : null;
        for (File file : rows == null ? new File[0] : rows) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(column, switch (column) {
                    case Document.COLUMN_DOCUMENT_ID -> file.getAbsolutePath();
                    case Document.COLUMN_DISPLAY_NAME -> file.getName();
                    // Every file reports application/octet-stream, whatever its name. Android's
                    // external storage documents provider derives the type from the file extension
                    // instead.
                    case Document.COLUMN_MIME_TYPE -> file.isDirectory()
                            ? Document.MIME_TYPE_DIR : "application/octet-stream";
                    case Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
                    case Document.COLUMN_SIZE -> file.length();
                    case Document.COLUMN_LAST_MODIFIED -> file.lastModified();
                    default -> null;
                });
            }
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        File document = new File(DocumentsContract.getDocumentId(uri));
        Bundle out = new Bundle();
        try {
            if (METHOD_CREATE_DOCUMENT.equals(method)) {
                // A name that is taken gets " (1)", " (2)"... before its extension, as on a phone.
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
                File created = new File(document, name);
                for (int i = 1; created.exists(); i++) {
                    created = new File(document, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
                }
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                if (!made) throw new IOException("Cannot create " + created);
                out.putParcelable(DocumentsContract.EXTRA_URI,
                        DocumentsContract.buildDocumentUriUsingTree(uri, created.getAbsolutePath()));
            } else if (METHOD_DELETE_DOCUMENT.equals(method) && !document.delete()) {
                throw new IOException("Cannot delete " + document);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every document, whereas a DocumentsProvider answers getType with the
        // COLUMN_MIME_TYPE of the queried document.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
