/*
 * Checks the JAX-RS message body provider built on fastjson: a bean written by writeTo comes back
 * field for field through readFrom. Stream, reader, writer, StreamingOutput and Response types are
 * refused so that other providers handle them. Types passed to setExcludedTypes are refused while
 * other types stay accepted. A JsonConfig's charset and serialize filters shape the written bytes.
 * Each test builds its own provider, so configuration does not carry from one test to the next.
 */
package jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.serializer.PropertyFilter;

import config.JsonConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.Test;

public class FastJsonProviderTest {

    /**
     * Public fields let fastjson read and write the bean without getters or setters.
     */
    public static class Bean {
        public String name;
        public int size;
        public String secret;
    }

    private static Bean bean(String name) {
        Bean bean = new Bean();
        bean.name = name;
        bean.size = 3;
        // secret is non-empty so that the round trip shows it kept and the filter test shows it
        // dropped.
        bean.secret = "s";
        return bean;
    }

    private static byte[] write(FastJsonProvider provider, Object object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Annotations and headers are passed as null, so the provider is exercised without them.
        provider.writeTo(object, object.getClass(), object.getClass(), null, MediaType.WILDCARD_TYPE, null, out);
        return out.toByteArray();
    }

    @Test
    public void writesBeanAndReadsItBack() throws Exception {
        FastJsonProvider provider = new FastJsonProvider();
        byte[] body = write(provider, bean("clip"));
        System.out.println("provider wrote: " + new String(body, StandardCharsets.UTF_8));
        // The raw type is Object but the generic type is Bean; the cast below passes only if
        // readFrom builds the object from the generic type.
        Object back = provider.readFrom(Object.class, Bean.class, null, MediaType.APPLICATION_JSON_TYPE, null,
                new ByteArrayInputStream(body));
        Bean read = (Bean) back;
        System.out.println("provider read: name=" + read.name + " size=" + read.size + " secret=" + read.secret);
        assertEquals("clip", read.name);
        assertEquals(3, read.size);
        assertEquals("s", read.secret);
    }

    @Test
    public void leavesStreamReaderWriterAndResponseTypesToOthers() {
        FastJsonProvider provider = new FastJsonProvider();
        // ByteArrayInputStream (and StringWriter below) check that subclasses of the refused types
        // are refused too, not only the exact types.
        for (Class<?> type : new Class<?>[]{InputStream.class, ByteArrayInputStream.class, Reader.class}) {
            assertFalse(type.getName(), provider.isReadable(type, type, null, MediaType.WILDCARD_TYPE));
        }
        for (Class<?> type : new Class<?>[]{InputStream.class, OutputStream.class, Writer.class, StringWriter.class,
                StreamingOutput.class, Response.class}) {
            assertFalse(type.getName(), provider.isWriteable(type, type, null, MediaType.WILDCARD_TYPE));
        }
        assertTrue(provider.isReadable(Bean.class, Bean.class, null, MediaType.WILDCARD_TYPE));
        assertTrue(provider.isWriteable(Bean.class, Bean.class, null, MediaType.WILDCARD_TYPE));
    }

    @Test
    public void leavesExcludedTypesToOthers() {
        FastJsonProvider provider = new FastJsonProvider();
        provider.setExcludedTypes(Bean.class);
        assertFalse(provider.isReadable(Bean.class, Bean.class, null, MediaType.WILDCARD_TYPE));
        assertFalse(provider.isWriteable(Bean.class, Bean.class, null, MediaType.WILDCARD_TYPE));
        // String stays accepted after Bean is excluded, so the exclusion applies per type and does
        // not switch the provider off.
        assertTrue(provider.isReadable(String.class, String.class, null, MediaType.WILDCARD_TYPE));
        assertTrue(provider.isWriteable(String.class, String.class, null, MediaType.WILDCARD_TYPE));
    }

    @Test
    public void writeToUsesConfigCharsetFiltersAndDefaultBrowserSecure() throws Exception {
        JsonConfig config = new JsonConfig();
        config.setCharset(StandardCharsets.UTF_16LE);
        // The filter keeps a property only when its name is not "secret".
        config.setSerializeFilters((PropertyFilter) (object, name, value) -> !"secret".equals(name));
        FastJsonProvider provider = new FastJsonProvider();
        provider.setConfig(config);
        String text = new String(write(provider, bean("<b>")), StandardCharsets.UTF_16LE);
        System.out.println("provider wrote (UTF-16LE): " + text);
        assertEquals("{\"name\":\"\\u003Cb\\u003E\",\"size\":3}", text);
    }
}
