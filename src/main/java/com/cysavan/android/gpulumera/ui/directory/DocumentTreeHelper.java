/*
 * Wraps the Storage Access Framework tree picker: requestAccess launches ACTION_OPEN_DOCUMENT_TREE
 * from an activity context, handleResult turns the matching result into a DocumentFile tree root,
 * and documentFromUri and createFile work with such trees. getInstance keeps one shared helper and
 * swaps in the latest context on each call. Below API 21, where the tree picker does not exist,
 * the constructor, requestAccess and the two DocumentFile factories return early or null.
 */
package com.cysavan.android.gpulumera.ui.directory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import app.ui.base.util.DebugLog.Logger;

@TargetApi(21)
public class DocumentTreeHelper {
    private static DocumentTreeHelper instance;
    private int requestCode;
    private DocumentFile documentRoot;
    private Context context;

    public DocumentTreeHelper(Context context) {
        if (!DocumentTreeHelper.isSupported()) {
            return;
        }

        // Below API 21 the context stays null; the other methods check isSupported before using
        // it.
        this.context = context;
    }

    public static DocumentTreeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DocumentTreeHelper(context);
        } else {
            instance.setContext(context);
        }

        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void requestAccess(int requestCode) {
        if (!DocumentTreeHelper.isSupported()) {
            return;
        }

        // A non-activity context cannot start an activity for result, so the request is silently
        // dropped.
        if (this.context instanceof Activity) {
            this.requestCode = requestCode;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.setFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            );
            ((Activity) this.context).startActivityForResult(intent, requestCode);
        }
    }

    public DocumentFile documentFromUri(String filesystemUri) {
        if (!DocumentTreeHelper.isSupported()) {
            return null;
        }


        DocumentFile documentTree = DocumentFile.fromTreeUri(this.context, Uri.parse(filesystemUri));
        return documentTree;
    }

    public Uri handleResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result carrying the code stored by the last requestAccess is accepted;
        // any other returns null without touching documentRoot.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            Uri treeUri = resultData.getData();
            documentRoot = DocumentFile.fromTreeUri(this.context, treeUri);
            return documentRoot.getUri();
        }

        return null;
    }

    public DocumentFile createFile(DocumentFile appdirectory, String displayname, String mimeType) {
        if (!DocumentTreeHelper.isSupported()) {
            return null;
        }

        if (appdirectory == null) {
            Logger.error("createFile appdirectory is null error ");
            return null;
        }
        // DocumentFile.createFile takes the MIME type first and the display name second, the
        // reverse of this method's parameters.
        return appdirectory.createFile(mimeType, displayname);
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 21;
    }
}
