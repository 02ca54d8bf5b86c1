/*
 * JAX-RS message body reader and writer for every media type, using fastjson to turn request
 * bodies into objects and objects into response bodies. Both directions take their settings from a
 * replaceable JsonConfig: charset, parser config and features when reading, and serialize config,
 * filters and features when writing. isReadable and isWriteable turn down stream-like and Response
 * types, along with any types passed to setExcludedTypes.
 */
package jaxrs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import config.JsonConfig;

import com.alibaba.fastjson.serializer.SerializeFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes({"*/*"})
@Produces({"*/*"})
public class FastJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    // A type is unreadable if it is one of these or a subtype; for example, a FileInputStream is
    // refused.
    public static final Class<?>[] UNREADABLE_TYPES = new Class[]{InputStream.class, Reader.class};
    public static final Class<?>[] UNWRITABLE_TYPES = new Class[]{InputStream.class, OutputStream.class, Writer.class, StreamingOutput.class, Response.class};
    @Deprecated
    protected Charset charset = Charset.forName("UTF-8");
    @Deprecated
    protected SerializerFeature[] serializerFeatures = new SerializerFeature[0];
    @Deprecated
    protected SerializeFilter[] filters = new SerializeFilter[0];
    private JsonConfig config = new JsonConfig();
    // null means nothing extra is excluded, since isAssignableFrom returns false for a null array.
    private Class<?>[] excludedTypes = null;

    public void setConfig(JsonConfig config) {
        this.config = config;
    }

    public void setExcludedTypes(Class<?>... excludedTypes) {
        this.excludedTypes = excludedTypes;
    }

    // True when a listed class is the type itself or one of its supertypes; for example,
    // ByteArrayInputStream matches InputStream.
    private static boolean isAssignableFrom(Class<?>[] classes, Class<?> type) {
        if (classes == null) {
            return false;
        }
        for (Class<?> c : classes) {
            if (c.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return !isAssignableFrom(UNREADABLE_TYPES, type) && !isAssignableFrom(excludedTypes, type);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        // Parses with genericType rather than type, so generic parameters such as List<Item> reach
        // fastjson.
        return JSON.parseObject(entityStream, config.getCharset(), genericType, config.getParserConfig(), config.getParserFeatures());
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return !isAssignableFrom(UNWRITABLE_TYPES, type) && !isAssignableFrom(excludedTypes, type);
    }

    @Override
    public void writeTo(Object object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // Passes no date format and combines the library's default generate features with the
        // configured serializer features.
        JSON.writeJSONString(entityStream, config.getCharset(), object, config.getSerializeConfig(), config.getSerializeFilters(),
                null, JSON.DEFAULT_GENERATE_FEATURE, config.getSerializerFeatures());
    }

}
