package app.main;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The config shipped with the app (assets/config.json), read once and kept.
 */
public final class AppConfig {
    private static final String CONFIG_FILE = "config.json";

    private static JSONObject config;

    /**
     * Synchronized, so concurrent first calls read the asset once. Later calls return the kept
     * object.
     */
    private static synchronized JSONObject getConfig(Context context) {
        if (config == null) {
            try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
                config = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A missing or unreadable asset makes every getter throw. Nothing is kept, so the
                // next call tries again.
                throw new RuntimeException(e);
            }
        }
        return config;
    }

    /**
     * Returns null when the config has no such object.
     */
    public static JSONObject getConfigObject(Context context, String key) {
        return getConfig(context).getJSONObject(key);
    }

    public static String getShareText(Context context) {
        return getConfig(context).getString("shareText");
    }

    public static String getFeedbackEmail(Context context) {
        return getConfig(context).getString("feedbackEmail");
    }
}
