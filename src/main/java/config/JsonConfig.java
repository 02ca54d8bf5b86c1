/*
 * Holds the fastjson settings that FastJsonProvider reads: charset, the global serializer and
 * parser configs, serializer features, serialize filters and parser features. Defaults are UTF-8,
 * BrowserSecure as the only serializer feature, and empty filter and parser-feature arrays.
 */
package config;

import com.alibaba.fastjson.parser.ParserConfig;

import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.IOUtils;

import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.nio.charset.Charset;

public class JsonConfig {

    private Charset       charset          = IOUtils.UTF8;
    private SerializeConfig serializeConfig = SerializeConfig.getGlobalInstance();
    private ParserConfig parserConfig = ParserConfig.getGlobalInstance();
    private SerializerFeature[] serializerFeatures = new SerializerFeature[]{SerializerFeature.BrowserSecure};
    /**
     * Empty arrays rather than null, so readers of these getters always receive an array.
     */
    private SerializeFilter[] filters          = new SerializeFilter[0];
    private Feature[]     parserFeatures   = new Feature[0];
    private boolean enabled = true;

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public SerializeConfig getSerializeConfig() {
        return serializeConfig;
    }

    public ParserConfig getParserConfig() {
        return parserConfig;
    }

    public SerializerFeature[] getSerializerFeatures() {
        return serializerFeatures;
    }

    public SerializeFilter[] getSerializeFilters() {
        return filters;
    }

    /**
     * Stores the varargs array as given; calling with no arguments yields an empty array, not
     * null.
     */
    public void setSerializeFilters(SerializeFilter... filters) {
        this.filters = filters;
    }

    public Feature[] getParserFeatures() {
        return parserFeatures;
    }

}
