/*
 * Hosts an ActivityProxy. onCreate builds it from the "proxyClass" extra, and each lifecycle and
 * event callback is then forwarded to it. Each forward first checks isProxyReady, which finishes
 * the activity when there is no proxy. For back, result, save and restore, the proxy's boolean
 * answer decides whether the base implementation runs. For the other callbacks the base class runs
 * first and the proxy afterwards.
 */
package com.valretro.common.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

import app.base.BaseActivity;

public class ProxyActivity extends BaseActivity {
    private ActivityProxy proxy;

    /**
     * When the proxy is missing, this closes the activity instead of throwing, so callbacks that
     * follow a failed setup do nothing.
     */
    private boolean isProxyReady() {
        if (proxy == null) {
            finish();
            return false;
        }
        return true;
    }

    private void attachProxy() {
        if (proxy != null) {
            proxy.attach(this);
        } else {
            try {
                final String proxyClass = getIntent().getStringExtra("proxyClass");
                // A null or empty extra closes the activity; onCreate then skips the proxy because
                // isProxyReady sees null.
                if (StringUtils.isEmpty(proxyClass)) {
                    finish();
                } else {
                    // Class.newInstance needs a public no-argument constructor. A missing class, a
                    // wrong type or a constructor error is rethrown unchecked and crashes the
                    // launch.
                    proxy = (ActivityProxy) Class.forName(proxyClass).newInstance();
                    proxy.attach(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isProxyReady() && proxy.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (isProxyReady() && proxy.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isProxyReady()) {
            proxy.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The proxy is created and attached before super.onCreate, so it exists before any
        // forwarded call and its onCreate can use the activity.
        attachProxy();
        super.onCreate(savedInstanceState);
        if (isProxyReady()) {
            proxy.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isProxyReady()) {
            proxy.onDestroy();
        }
    }

    @Override
    @Subscribe
    public void onEventAsync(Object event) {
        if (isProxyReady()) {
            proxy.onEventAsync(event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isProxyReady()) {
            proxy.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isProxyReady()) {
            proxy.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (isProxyReady()) {
            proxy.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (isProxyReady() && proxy.onRestoreInstanceState(savedInstanceState)) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isProxyReady()) {
            proxy.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When the proxy returns false, super is skipped, so the activity's view state is not
        // written into outState.
        if (isProxyReady() && proxy.onSaveInstanceState(outState)) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isProxyReady()) {
            proxy.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isProxyReady()) {
            proxy.onStop();
        }
    }
}
