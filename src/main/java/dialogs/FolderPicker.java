package dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.function.Consumer;

import app.base.BaseActivity;
import app.base.ResultContract;

/**
 * Lets the user pick a folder with the system's document-tree picker and keeps read/write access
 * to it across restarts.
 */
public class FolderPicker {

    /**
     * The callback receives the picked tree Uri, or null when nothing was picked or the access
     * could not be kept.
     */
    public static void pick(BaseActivity activity, Consumer<Uri> callback) {
        activity.startForResult(new ResultContract<Uri>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // PERSISTABLE lets takePersistableUriPermission succeed later. PREFIX extends the
                // grant to documents below the picked tree.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                return intent;
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                // Cancel, or a result without data, gives null; onResult turns that into a null
                // callback.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    return null;
                }
                return data.getData();
            }

            @Override
            public void onResult(boolean success, Uri uri) {
                if (!success || uri == null) {
                    callback.accept(null);
                    return;
                }

                try {
                    // Without keeping the grant, access does not last past the app process. A
                    // refused grant throws SecurityException and is reported as null.
                    activity.getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    callback.accept(null);
                    return;
                }

                callback.accept(uri);
            }
        });
    }
}
