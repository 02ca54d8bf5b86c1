/*
 * Lets a plain object act as an activity's screen. createIntent starts a ProxyActivity that
 * carries the subclass's class name; that activity builds the proxy, calls attach, then forwards
 * its lifecycle callbacks here. View lookups, strings, the intent and finish all delegate to the
 * attached activity, so none of them work before attach. The boolean callbacks return whether the
 * activity should also run its own default handling.
 */
package com.valretro.common.proxy;

import app.view.binding.DataBinder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;

public abstract class ActivityProxy {
    protected DataBinder layoutBinder;
    private ProxyActivity activity;

    public static Intent createIntent(Context srcContext, Class<? extends ActivityProxy> cls) {
        Intent intent = new Intent(srcContext, ProxyActivity.class);
        // The named class needs a public no-argument constructor, since ProxyActivity creates it
        // reflectively from this name.
        intent.putExtra("proxyClass", cls.getName());
        return intent;
    }

    /**
     * 查找控件
     *
     * @param id 控件id
     * @return T extends View
     */
    public <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }

    /**
     * 关闭激活
     */
    public void finish() {
        activity.finish();
    }

    public ProxyActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public String getString(int stringRes) {
        return activity.getString(stringRes);
    }

    public View getView(int id) {
        return findView(id);
    }

    /**
     * The cast is unchecked: a view that is not a cls only fails with ClassCastException where the
     * result is used.
     */
    @SuppressWarnings("unchecked")
    public <E> E findViewTyped(int id, Class<E> cls) {
        return (E) activity.findViewById(id);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    public boolean onBackPressed() {
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {}

    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onDestroy() {}

    public void onEventAsync(Object event) {}

    protected void onNewIntent(Intent intent) {}

    protected void onPause() {}

    protected void onRestart() {}

    protected boolean onRestoreInstanceState(Bundle savedInstanceState) {
        return true;
    }

    protected void onResume() {}

    protected boolean onSaveInstanceState(Bundle outState) {
        return true;
    }

    protected void onStart() {}

    protected void onStop() {}

    protected void attach(ProxyActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call inflates into the activity first, then replaces layoutBinder with a new binder
     * built on that activity, with this proxy as its target.
     */
    public void setContentView(@LayoutRes int layoutResIds) {
        activity.setContentView(layoutResIds);
        layoutBinder = new DataBinder(activity);
        layoutBinder.setTarget(this);
    }
}
