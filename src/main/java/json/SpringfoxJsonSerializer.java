/*
 * fastjson serializer that writes a Springfox Json object's value() string straight to the output,
 * unquoted and unescaped, so text that is already JSON is embedded as it is. fieldName, fieldType
 * and features are ignored.
 */
package json;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

public class SpringfoxJsonSerializer implements ObjectSerializer {
    public final static SpringfoxJsonSerializer INSTANCE = new SpringfoxJsonSerializer();

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        final Json json = (Json) object;
        final String value = json.value();
        serializer.getWriter().write(value);
    }
}
