/*
 * Builds Intents for opening, editing, capturing a photo into, and emailing files. Each returns
 * null when no activity on the device can handle the intent, so callers must check before
 * startActivity. MIME types come from the file extension via cl_Utils.getFileExtension and
 * MimeTypeMap. On Android 7 and later, file URIs are swapped for content URIs from the
 * FileProvider authority info.dataset.commonlib.fileprovider. That provider must be declared with
 * paths covering the files, or getUriForFile throws IllegalArgumentException.
 */
package info.dataset.commonlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class cl_IntentUtils {

    /**
     * Wraps the path as a file URI; the extension is then read back from that URI's path.
     */
    public static Intent openFileIntent(Context context, String filePathName) {
        return openFileIntent(context, Uri.fromFile(new File(filePathName)));
    }

    public static Intent openFileIntent(Context context, Uri uri) {
        Intent Result = null;
        String fileExtension = cl_Utils.getFileExtension(uri.getPath());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(fileExtension);
        // Files with no extension or an unknown one yield no MIME type, and the method returns
        // null without querying apps.
        if (!cl_Utils.isEmpty(type)) {
            Intent I = new Intent();
            I.setAction(Intent.ACTION_VIEW);
            // NEW_TASK lets the intent be started from a non-activity context.
            I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only file URIs are converted, since Android 7 and later reject file URIs passed to
            // other apps. Content and other URIs pass through unchanged, with no grant flags.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (Objects.equals(uri.getScheme(), "file"))) {
                I.setDataAndType(FileProvider.getUriForFile(context, "info.dataset.commonlib.fileprovider", new File(uri.getPath())), type);
                // Grants the receiving app temporary read and write access to the content URI.
                I.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else
                I.setDataAndType(uri, type);
            PackageManager pm = context.getPackageManager();
            // Flag 0 lists every matching activity. An empty list means startActivity would fail
            // with ActivityNotFoundException, so null is returned instead.
            List<ResolveInfo> matches = pm.queryIntentActivities(I, 0);
            if (matches.size() > 0) {
                Result = I;
            }
        }
        return Result;
    }

    public static Intent takePictureIntent(Context context, String filePathName) {
        return takePictureIntent(context, Uri.fromFile(new File(filePathName)));
    }

    /**
     * The camera app writes the captured image to the URI in EXTRA_OUTPUT. No MIME lookup is done
     * here, so any URI is accepted.
     */
    public static Intent takePictureIntent(Context context, Uri uri) {
        Intent Result = null;
        Intent I = new Intent();
        I.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (Objects.equals(uri.getScheme(), "file")))
            I.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "info.dataset.commonlib.fileprovider", new File(uri.getPath())));
        else
            I.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(I, 0);
        if (matches.size() > 0) {
            Result = I;
        }
        return Result;
    }

    public static Intent editFileIntent(Context context, String filePathName) {
        Intent Result = null;
        String fileExtension = cl_Utils.getFileExtension(filePathName);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(fileExtension);
        if (!cl_Utils.isEmpty(type)) {
            Intent I = new Intent();
            I.setAction(Intent.ACTION_EDIT);
            I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Takes a plain path, so on Android 7 and later it always goes through FileProvider
            // instead of checking a scheme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                I.setDataAndType(FileProvider.getUriForFile(context, "info.dataset.commonlib.fileprovider", new File(filePathName)), type);
                I.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else
                I.setDataAndType(Uri.fromFile(new File(filePathName)), type);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(I, 0);
            if (matches.size() > 0) {
                Result = I;
            }
        }
        return Result;
    }

    /**
     * An empty or blank path means no attachment is added.
     */
    public static Intent sendEmailIntent(Context context, String emailAddress, String subject, String body, String attachmentPathName) {
        Uri attachmentUri = null;
        if (!cl_Utils.isEmpty(attachmentPathName))
            attachmentUri = Uri.fromFile(new File(attachmentPathName));
        return sendEmailIntent(context, emailAddress, subject, body, attachmentUri);
    }

    public static Intent sendEmailIntent(Context context, String emailAddress, String subject, String body, Uri attachmentUri) {
        // The single address is wrapped in an array because EXTRA_EMAIL expects a String array.
        return sendEmailIntent(context, new String[]{emailAddress}, subject, body, attachmentUri);
    }

    public static Intent sendEmailIntent(Context context, String[] emailAddresses, String subject, String body, Uri attachmentUri) {
        Intent Result = null;
        Intent I = new Intent();
        // The type stays text/plain even with an attachment; the attachment's MIME type only
        // decides whether it is attached.
        I.setType("text/plain");
        I.setAction(Intent.ACTION_SEND);
        I.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        // A blank subject or body is left out rather than sent empty.
        if (!cl_Utils.isEmpty(subject))
            I.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!cl_Utils.isEmpty(body))
            I.putExtra(Intent.EXTRA_TEXT, body);
        I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (attachmentUri != null) {
            String fileExtension = cl_Utils.getFileExtension(attachmentUri.getPath());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(fileExtension);
            // An attachment whose extension has no known MIME type is skipped, and the intent is
            // built without it.
            if (!cl_Utils.isEmpty(type)) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (Objects.equals(attachmentUri.getScheme(), "file")))
                    I.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "info.dataset.commonlib.fileprovider", new File(attachmentUri.getPath())));
                else
                    I.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            }
        }
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(I, 0);
        if (matches.size() > 0) {
            Result = I;
        }
        return Result;
    }

}
