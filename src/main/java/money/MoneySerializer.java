package money;

import com.alibaba.fastjson.JSONObject;

import deserializer.ObjectDeserializer;

import parser.JsonParser;

import serializer.JsonSerializer;
import serializer.JsonWriter;
import serializer.ObjectSerializer;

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
	public void write(JsonSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
		// A null reference passes the cast, so null still reaches writeNull below.
		final Money money = (Money) object;
		if (money == null) {
			serializer.writeNull();
			return;
		}

		final JsonWriter out = serializer.out;
		// Writes {"numberStripped":<decimal>,"currency":"<code>"}; deserialize reads the same two
		// keys.
		out.writeDecimalField('{', "numberStripped", money.getNumberStripped());
		out.writeStringField(',', "currency", money.getCurrency().getCurrencyCode());
		out.write('}');
	}

	@Override
	public int getToken() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T deserialize(JsonParser parser, Type type, Object fieldName) {
		final JSONObject jsonObject = parser.parseObject();

		String currencyCode = null;
		final Object currency = jsonObject.get("currency");
		// Currency may be an object with currencyCode or a plain code string; anything else leaves
		// the code null.
		if (currency instanceof JSONObject) {
			currencyCode = ((JSONObject) currency).getString("currencyCode");
		} else if (currency instanceof String) {
			currencyCode = (String) currency;
		}

		final Object numberStripped = jsonObject.get("numberStripped");
		// Only BigDecimal, Integer or BigInteger amounts are accepted; a Long, a Double or a
		// missing amount throws.
		if (numberStripped instanceof BigDecimal || numberStripped instanceof Integer || numberStripped instanceof BigInteger) {
			return (T) Money.of((Number) numberStripped, Monetary.getCurrency(currencyCode));
		} else {
			throw new UnsupportedOperationException();
		}
	}

}
