package jaxrs;

import com.alibaba.fastjson.serializer.SerializerFeature;

import config.JsonConfig;

import serializer.SerializerFilter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Declared for every media type in both directions.
 */
@Provider
@Consumes({"*/*"})
@Produces({"*/*"})
public class FastJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    public static final Class<?>[] READABLE_TYPES = new Class[]{InputStream.class, Reader.class};
    public static final Class<?>[] WRITABLE_TYPES = new Class[]{InputStream.class, OutputStream.class, Writer.class, StreamingOutput.class, Response.class};
    // These deprecated fields start empty apart from UTF-8, while config starts with its own
    // defaults, including BrowserSecure.
    @Deprecated
    protected Charset charset = Charset.forName("UTF-8");
    @Deprecated
    protected SerializerFeature[] serializerFeatures = new SerializerFeature[0];
    @Deprecated
    protected SerializerFilter[] filters = new SerializerFilter[0];
    private JsonConfig config = new JsonConfig();
    private Class<?>[] excludedTypes = null;

}
