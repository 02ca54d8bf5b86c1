/*
 * Settings screen offering about, cache clearing, a night-mode picker for pro users, an offer-code
 * dialog, opening a video by id, and a store link to the pro edition. updateModeText refreshes
 * modeText and the pro item's visibility at creation and after each night-mode change. Choosing a
 * mode saves it in AppPrefs, applies it through TubeApplication and recreates the activity so the
 * change shows.
 */
package app.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.NightModeType;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.proxy.ActivityProxy;
import com.renbevo.activity.YtVideoActivity;

import app.res2.R.id;
import app.res2.R.layout;

import app.dialogs.DialogUtils;
import app.dialogs.FileOpener;
import app.main.AppPrefs;
import app.main.TubeApplication;

import org.apache.commons.lang3.StringUtils;

public final class SettingsActivity extends ActivityProxy {

    // 夜间模式显示文本
    private TextView modeText;

    // 更新夜间模式文本和内容
    private void updateModeText() {
        boolean pro = TubeApplication.get(getActivity()).isPro();
        // The pro item is hidden for pro users and shown to everyone else.
        getView(id.pro_item).setVisibility(pro ? View.GONE : View.VISIBLE);
        // Shows the enum constant's name, for example "Auto".
        modeText.setText(AppPrefs.getNightMode().name());
    }

    // 打开 SettingsActivity
    public static void launch(Context context) {
        Intent intent = ActivityProxy.createIntent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    // 关于
    public void about(View view) {
        AboutActivity.launch(getActivity());
    }

    // 清除缓存
    public void clearCahce(View view) {
        // WebView.clearCache(true) also clears disk files for the whole app, so a temporary
        // WebView is created only for this call and destroyed right after.
        WebView webView = new WebView(getContext());
        webView.clearCache(true);
        webView.destroy();
        Toast.makeText(getContext(), "clear success", Toast.LENGTH_SHORT).show();
    }

    // 页面创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(layout.activity_settings);

        modeText = findViewTyped(id.night_mode_text, TextView.class);
        updateModeText();
    }

    // 夜间模式回调
    private void onNightModeSelected(String[] strings, Integer which) {
        // which indexes the strings array, so 1 gives "Enable" and then NightModeType.Enable.
        // valueOf succeeds because every entry came from name().
        NightModeType type = NightModeType.valueOf(strings[which]);
        AppPrefs.setNightMode(type);
        updateModeText();

        // The mode is read back from AppPrefs rather than using type directly.
        TubeApplication.get(getActivity()).applyNightMode(AppPrefs.getNightMode());
        // recreate rebuilds the activity so the new night mode is applied to its views.
        getActivity().recreate();
    }

    // 夜间模式
    public void nightMode(View view) {
        boolean pro = TubeApplication.get(getActivity()).isPro();
        // Non-pro users stop at the toast and never see the picker.
        if (!pro) {
            Toast.makeText(getActivity(), "only pro version available", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] strings = {NightModeType.Auto.name(), NightModeType.Enable.name(), NightModeType.Disable.name()};
        DialogUtils.showItemsDialog(getActivity(), null, strings, which -> {
            onNightModeSelected(strings, which);
        });
    }

    // offer 码输入
    public void offerCode(View view) {
        DialogUtils.showInputDialog(getActivity(), "input offer code", null, new DialogUtils.TextInputCallback() {
            @Override
            public void onResult(boolean confirmed, String inputText) {
                // Cancelling the dialog changes nothing.
                if (!confirmed) return;

                // The input is trimmed and lower-cased, so surrounding spaces and letter case do
                // not affect the match.
                String code = inputText.trim().toLowerCase();
                if (code.equals("tincat")) {
                    // On a match the code is stored in KeyValueUtil under the "OfferCode" key.
                    KeyValueUtil.put("OfferCode", "tincat");
                    DialogUtils.showTextDialog(getActivity(), "unlocked, now you can download videos.");
                } else {
                    Toast.makeText(getActivity(), "error offer code", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 打开youtube
    public void openYoutube(View view) {
        EditText editText = findViewTyped(id.video_id_input, EditText.class);
        String videoId = editText.getText().toString();
        // Empty input is ignored. Otherwise the id is appended to the watch URL as typed, without
        // encoding.
        if (StringUtils.isNotEmpty(videoId)) {
            YtVideoActivity.start(getContext(), "https://m.youtube.com/watch?v=" + videoId);
        }
    }

    public void pro(View view) {
        FileOpener.openMarket(getContext(), "com.valretro.tube.pro");
    }

}
