package app.net;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives a JSON object with its code.
 */
public abstract class ResponseCallback {
    /**
     * code is passed through as given; this class attaches no meaning to it.
     */
    public abstract void onResponse(JSONObject obj, int code);
}
