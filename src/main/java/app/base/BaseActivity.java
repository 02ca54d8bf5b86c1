package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.function.Consumer;

/**
 * Activity base of the app: holds the application as appBase, finds views, starts screens for a
 * result through a ResultContract and asks for permissions with a callback.
 */
public class BaseActivity<T extends Application> extends AppCompatActivity {
    /**
     * The application object, set in onCreate.
     */
    protected T appBase;

    // Pending start-for-result and permission requests, keyed by request code.
    private final SparseArray<ResultContract<?>> resultContracts = new SparseArray<>();
    /**
     * Both maps draw codes from one counter, so a code belongs to one pending request of either
     * kind. Codes not found in them go to super.
     */
    private final SparseArray<Consumer<Boolean>> permissionCallbacks = new SparseArray<>();
    private int nextRequestCode = 1;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This cast is unchecked. T must match the application class named in the manifest, or the
        // first use of appBase as T throws ClassCastException.
        appBase = (T) getApplication();
    }

    /**
     * Event hook; subclasses that take events override it.
     */
    public void onEventAsync(Object event) {
        // The base activity handles no event.
    }

    public <V extends View> V findView(int id) {
        return findViewById(id);
    }

    /**
     * A view of another type than cls fails with ClassCastException.
     */
    public <V> V findViewAs(int id, Class<V> cls) {
        return cls.cast(findViewById(id));
    }

    /**
     * Starts the contract's intent; its onResult runs when that screen returns.
     */
    public <O> void startForResult(ResultContract<O> contract) {
        // Each call gets a fresh code, so overlapping requests keep their own contracts. A
        // contract stays held until its result arrives.
        int requestCode = nextRequestCode++;
        resultContracts.put(requestCode, contract);
        startActivityForResult(contract.createIntent(this), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultContract<?> contract = resultContracts.get(requestCode);
        if (contract == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The contract is removed before delivery, so it gets only one result.
        resultContracts.remove(requestCode);
        deliverResult(contract, resultCode, data);
    }

    private static <O> void deliverResult(ResultContract<O> contract, int resultCode, Intent data) {
        // Any code other than RESULT_OK, including RESULT_CANCELED, reports failure with null
        // output, and parseResult is skipped.
        boolean success = resultCode == Activity.RESULT_OK;
        O output = success ? contract.parseResult(resultCode, data) : null;
        contract.onResult(success, output);
    }

    /**
     * callback gets true when every permission is granted; when all are already held it runs at
     * once without asking.
     */
    public void requestPermissionsThen(String[] permissions, Consumer<Boolean> callback) {
        // An empty permissions array counts as granted and calls back true at once.
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.accept(true);
            return;
        }
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Consumer<Boolean> callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The callback is dropped before it runs, so a repeated result for this code goes to
        // super.
        permissionCallbacks.remove(requestCode);
        // An empty result means the request was interrupted, which counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callback.accept(granted);
    }
}
