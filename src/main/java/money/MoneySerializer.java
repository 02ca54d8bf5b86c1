/*
 * fastjson serializer and deserializer for Moneta Money values in the shape {"numberStripped":
 * amount, "currency": code}. Writing emits the stripped number and the currency code. Reading
 * accepts the currency as a plain code or as an object with a currencyCode field, and builds the
 * value with Money.of.
 */
package money;

import com.alibaba.fastjson.JSONObject;

import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.money.Monetary;

import org.javamoney.moneta.Money;

/**
 * MonetaryAmount转换器
 */
public class MoneySerializer implements ObjectSerializer, ObjectDeserializer {
	public final static MoneySerializer INSTANCE = new MoneySerializer();

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
		// Casting null succeeds, so a null value reaches the check below and is written as JSON
		// null.
		final Money money = (Money) object;
		if (money == null) {
			serializer.writeNull();
			return;
		}

		final SerializeWriter out = serializer.out;
		// getNumberStripped drops trailing zeros, so 12.50 USD is written as
		// {"numberStripped":12.5,"currency":"USD"}.
		out.writeFieldValue('{', "numberStripped", money.getNumberStripped());
		out.writeFieldValue(',', "currency", money.getCurrency().getCurrencyCode());
		out.write('}');
	}

	@Override
	public int getFastMatchToken() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
		// Reads the whole object first, so the order of fields in the input does not matter.
		final JSONObject jsonObject = parser.parseObject();

		String currencyCode = null;
		final Object currency = jsonObject.get("currency");
		// Both {"currencyCode":"EUR"} and the string "EUR" give EUR; any other form leaves
		// currencyCode null.
		if (currency instanceof JSONObject) {
			currencyCode = ((JSONObject) currency).getString("currencyCode");
		} else if (currency instanceof String) {
			currencyCode = (String) currency;
		}

		final Object numberStripped = jsonObject.get("numberStripped");
		// Only BigDecimal, Integer, Long or BigInteger amounts are accepted; a Double or a missing
		// amount throws.
		if (numberStripped instanceof BigDecimal || numberStripped instanceof Integer || numberStripped instanceof Long || numberStripped instanceof BigInteger) {
			// For example, {"numberStripped":100,"currency":"USD"} gives an Integer 100 and so
			// yields Money of 100 USD.
			return (T) Money.of((Number) numberStripped, Monetary.getCurrency(currencyCode));
		} else {
			throw new UnsupportedOperationException();
		}
	}

}
