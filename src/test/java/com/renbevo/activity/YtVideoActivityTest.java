/*
 * Opens the video screen on a loopback address and checks that download only shows a refusal
 * dialog, with no activity started for a result and no download plan recorded.
 */
package com.renbevo.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.valretro.download.core.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class YtVideoActivityTest {

    @Test
    public void downloadWithoutTheOfferCodeStartsNothing() {
        YtVideoActivity activity = Robolectric.buildActivity(YtVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YtVideoActivity.class)
                        .putExtra("url", "http://127.0.0.1:9/watch?v=x")).setup().get();

        // The null argument makes this a call as if from a click handler with no view.
        activity.download(null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.message_text)).getText().toString()
                .startsWith("Can't download because of youtube policy"));
        // Both side effects are checked: nothing was started for a result, and the plan list is
        // empty, so nothing was queued as a download either.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(Plan.getPlanList().isEmpty());
    }
}
