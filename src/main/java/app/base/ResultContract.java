package app.base;

import android.content.Context;
import android.content.Intent;

/**
 * One start-for-result round trip, handed to BaseActivity.startForResult: builds the intent, reads
 * the returned data and receives the outcome.
 */
public interface ResultContract<T> {
    /**
     * Called once for each startForResult, with the activity as context, before the screen starts.
     */
    Intent createIntent(Context context);

    /**
     * Called only for RESULT_OK, so data is the intent the started screen set with its result.
     */
    T parseResult(int resultCode, Intent data);

    /**
     * success is true for RESULT_OK; output is null otherwise.
     */
    void onResult(boolean success, T output);
}
