/*
 * Pairs a formats array with the consumer that receives the resolved JSON result.
 */
package app.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

public class ResolveRequest {
    public JSONArray formats;
    public Consumer<JSONObject> callback;
}
