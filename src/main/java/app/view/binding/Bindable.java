/*
 * Contract for views that render JSON data and expose binding settings.
 */
package app.view.binding;

import com.alibaba.fastjson.JSONObject;

public interface Bindable {
    void bind(JSONObject data);

    BindConfig getConfig();
}
