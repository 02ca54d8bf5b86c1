/*
 * Checks that a springfox Json value handled by SpringfoxJsonSerializer is written as raw JSON
 * inside an enclosing object, so {"a":[1,"x"]} appears as a nested object rather than a quoted
 * string.
 */
package json;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.Collections;

import org.junit.Test;

import springfox.documentation.spring.web.json.Json;

public class SpringfoxJsonSerializerTest {

    @Test
    public void writesValueUnquotedInsideObject() {
        SerializeConfig config = new SerializeConfig();
        config.put(Json.class, SpringfoxJsonSerializer.INSTANCE);
        String text = JSON.toJSONString(Collections.singletonMap("spec", new Json("{\"a\":[1,\"x\"]}")), config);
        System.out.println("springfox Json written: " + text);
        assertEquals("{\"spec\":{\"a\":[1,\"x\"]}}", text);
    }
}
