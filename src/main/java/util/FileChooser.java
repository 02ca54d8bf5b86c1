package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.base.BaseActivity;
import app.base.ResultContract;

/**
 * Lets the user pick a file to open (for example for a page's file upload) with the system's
 * content picker.
 */
public class FileChooser {

    /**
     * Told once: the picked file, or that nothing was picked.
     */
    public interface Callback {
        /**
         * @param mimeType the file's type, null when the provider does not tell
         * @param size     the file's length in bytes, -1 when the provider does not tell
         */
        void onFileSelected(Uri uri, String mimeType, long size);

        void onCancel();
    }

    /**
     * @param mimeType the type of files offered, such as "image/*"; null offers every file
     */
    public static void open(BaseActivity<?> activity, String mimeType, Callback callback) {
        activity.startForResult(new ResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Offers only content that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType == null ? "*/*" : mimeType);
                return intent;
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    return null;
                }
                return data.getData();
            }

            @Override
            public void onResult(boolean success, Uri uri) {
                // Cancel and an empty result both end in onCancel, so the callback is called
                // exactly once either way.
                if (!success || uri == null) {
                    callback.onCancel();
                    return;
                }
                String type = activity.getContentResolver().getType(uri);
                callback.onFileSelected(uri, type, querySize(activity, uri));
            }
        });
    }

    /**
     * Asks the provider for OpenableColumns.SIZE. Gives -1 when the cursor is null or empty, the
     * value is null, or the query throws.
     */
    private static long querySize(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // The size column may hold null when the provider does not know the length.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
