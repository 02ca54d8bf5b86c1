/*
 * Checks MoneySerializer as both fastjson serializer and deserializer for Money. Writing gives the
 * stripped amount and the currency code, and reading takes them back. A null writes null, a
 * currency given as an object with currencyCode is accepted, and an amount beyond int range
 * survives the read.
 */
package money;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.math.BigDecimal;

import org.javamoney.moneta.Money;
import org.junit.Test;

public class MoneySerializerTest {

    private static SerializeConfig serializeConfig() {
        SerializeConfig config = new SerializeConfig();
        config.put(Money.class, MoneySerializer.INSTANCE);
        return config;
    }

    private static Money parse(String text) {
        ParserConfig config = new ParserConfig();
        config.putDeserializer(Money.class, MoneySerializer.INSTANCE);
        return JSON.parseObject(text, Money.class, config);
    }

    @Test
    public void writesAmountAndCodeAndReadsThemBack() {
        String text = JSON.toJSONString(Money.of(new BigDecimal("12.50"), "EUR"), serializeConfig());
        System.out.println("money written: " + text);
        // The amount 12.50 is written as 12.5 with its trailing zero stripped, so the value read
        // back is compared with 12.5.
        assertEquals("{\"numberStripped\":12.5,\"currency\":\"EUR\"}", text);
        Money back = parse(text);
        System.out.println("money read back: " + back);
        assertEquals(Money.of(new BigDecimal("12.5"), "EUR"), back);
    }

    @Test
    public void nullMoneyWritesNull() {
        JSONSerializer serializer = new JSONSerializer();
        // write is called directly with a null object and field name and no features, and it must
        // produce the literal null.
        MoneySerializer.INSTANCE.write(serializer, null, null, Money.class, 0);
        assertEquals("null", serializer.toString());
    }

    @Test
    public void readsCurrencyGivenAsObject() {
        Money money = parse("{\"numberStripped\":5,\"currency\":{\"currencyCode\":\"USD\"}}");
        System.out.println("money from currency object: " + money);
        assertEquals(Money.of(5, "USD"), money);
    }

    @Test
    public void longAmountReadsBack() {
        // 12345678901 is above Integer.MAX_VALUE (2147483647), so the amount must not be read as
        // an int.
        assertEquals(Money.of(12345678901L, "EUR"), parse("{\"numberStripped\":12345678901,\"currency\":\"EUR\"}"));
    }
}
