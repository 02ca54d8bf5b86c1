package config;

import parser.DbHelper;

import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.g_2;

import serializer.SerializerFilter;
import serializer.SerializerSettings;

import java.nio.charset.Charset;

/**
 * Holds per-instance JSON settings; each new instance starts enabled, with no filters and no
 * parser features.
 */
public class JsonConfig {

    private Charset       charset          = g_2.b;
    private SerializerSettings settings = SerializerSettings.getInstance();
    private DbHelper options = DbHelper.getInstance();
    /**
     * Serialization defaults to BrowserSecure alone; replacing this array drops it.
     */
    private SerializerFeature[] serializerFeatures = new SerializerFeature[]{SerializerFeature.BrowserSecure};
    private SerializerFilter[] filters          = new SerializerFilter[0];
    private Feature[]     parserFeatures   = new Feature[0];
    private boolean enabled = true;

}
