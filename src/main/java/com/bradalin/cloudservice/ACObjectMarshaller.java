/*
 * Converts ACObject trees to and from JSON with Jackson's streaming API. marshal walks keys
 * recursively, writing nested ACObjects as objects and Lists as arrays. unmarshal reads tokens one
 * at a time: unmarshallObject loops over fields, unmarshalField dispatches on the first token of
 * each value, and unmarshalValue turns scalars and nested arrays into plain Java values. Each
 * reader method starts with the parser on the token it dispatches from and leaves it on that
 * value's last token, which lets the enclosing loop resume right after a nested call.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACObject;
import com.bradalin.utils.LogUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ACObjectMarshaller {
	private final static String TAG = "ZObjectMarshaller";

	public static byte[] marshal(ACObject zo) throws Exception {
		// MappingJsonFactory attaches an object mapper, so writeObject and writeObjectField can
		// serialize arbitrary values such as strings, numbers or maps.
		JsonFactory jsonFactory = new MappingJsonFactory();
		StringWriter output = new StringWriter();
		JsonGenerator jsonGenerator = jsonFactory.createGenerator(output);
		marshalObject(zo, jsonGenerator);
		jsonGenerator.flush();
		LogUtil.d(TAG, output.toString());
		// The bytes use the platform default charset, the same one unmarshal decodes with.
		return output.toString().getBytes();
	}

	@SuppressWarnings("unchecked")
	private static void marshalObject(ACObject zo, JsonGenerator jsonGenerator) throws IOException {
		jsonGenerator.writeStartObject();
		Set<String> keys = zo.getKeys();
		for (String key : keys) {
			Object value = zo.get(key);
			if (value instanceof ACObject) {
				jsonGenerator.writeFieldName(key);
				marshalObject((ACObject) value, jsonGenerator);
			} else if (value instanceof List) {
				// List items that are ACObjects are written recursively; anything else, including
				// a nested list, is left to the mapper.
				jsonGenerator.writeArrayFieldStart(key);
				for (Object item : (List<Object>) value) {
					if (item instanceof ACObject) {
						marshalObject((ACObject) item, jsonGenerator);
					} else {
						jsonGenerator.writeObject(item);
					}
				}
				jsonGenerator.writeEndArray();
			} else {
				jsonGenerator.writeObjectField(key, value);
			}
		}
		jsonGenerator.writeEndObject();
	}

	public static void unmarshal(ACObject zo, byte[] payload) throws IOException {
		// A null payload leaves zo unchanged and throws nothing.
		if (payload != null) {
			JsonFactory jsonFactory = new MappingJsonFactory();
			JsonParser jsonParser = jsonFactory.createParser(new StringReader(new String(payload)));
			JsonToken t = jsonParser.nextToken();
			if (JsonToken.START_OBJECT == t) {
				unmarshallObject(zo, jsonParser);
			} else if (JsonToken.START_ARRAY == t) {
				// A top-level array is stored element by element under "defaultKey", e.g.
				// [1,{"a":2}] gives add("defaultKey", 1L) and then add("defaultKey", an ACObject
				// holding a=2).
				while (true) {
					t = jsonParser.nextToken();
					LogUtil.d(TAG, "START_ARRAY--t:" + t);
					if (JsonToken.END_ARRAY == t) {
						break;
					}
					if (JsonToken.START_OBJECT == t) {
						ACObject item = new ACObject();
						unmarshallObject(item, jsonParser);
						zo.add("defaultKey", item);
					} else {
						Object value = unmarshalValue(t, jsonParser);
						LogUtil.d(TAG, "START_ARRAY:----" + value);
						zo.add("defaultKey", value);
					}
				}
			} else {
				// Any other first token, such as a bare string or number, is rejected.
				throw new IOException("wrong json format");
			}
		}
	}

	private static void unmarshallObject(ACObject zo, JsonParser jsonParser) throws IOException {
		while (true) {
			JsonToken t = jsonParser.nextToken();
			if (JsonToken.END_OBJECT == t) {
				return;
			} else {
				// Every token other than END_OBJECT is taken as a field name, and unmarshalField
				// consumes that field's whole value before the loop reads on.
				unmarshalField(zo, jsonParser);
			}
		}
	}

	private static void unmarshalField(ACObject zo, JsonParser jsonParser) throws IOException {
		String key = jsonParser.getCurrentName();
		LogUtil.d(TAG, "key:" + key);
		JsonToken t = jsonParser.nextToken();
		LogUtil.d(TAG, "t:" + t);
		if (JsonToken.START_OBJECT == t) {
			ACObject o = new ACObject();
			LogUtil.d(TAG, "unmarshallObject");
			unmarshallObject(o, jsonParser);
			LogUtil.d(TAG, "START_OBJECT" + key);
			zo.put(key, o);
		} else if (JsonToken.START_ARRAY == t) {
			// Elements are passed one at a time to add under the field's key instead of being put
			// as one List; an empty array makes no add call at all.
			while (true) {
				t = jsonParser.nextToken();
				LogUtil.d(TAG, "START_ARRAY--t:" + t);
				if (JsonToken.END_ARRAY == t) {
					break;
				} else {
					if (JsonToken.START_OBJECT == t) {
						ACObject item = new ACObject();
						unmarshallObject(item, jsonParser);
						zo.add(key, item);
					} else {
						Object value = unmarshalValue(t, jsonParser);
						LogUtil.d(TAG, "START_ARRAY:" + key + "----" + value);
						zo.add(key, value);
					}
				}
			}
		} else {
			// Scalars and nulls go through put, so a JSON null stores null under the key.
			Object value = unmarshalValue(t, jsonParser);
			LogUtil.d(TAG, "else:" + key + "----" + value);
			zo.put(key, value);
		}
	}

	/**
	 * Integers come back as Long and decimals as Double, a nested array as a List of its values.
	 * JSON null and any other token give null.
	 */
	private static Object unmarshalValue(JsonToken t, JsonParser jsonParser) throws IOException {
		Object value = null;
		if (JsonToken.START_ARRAY == t) {
			List<Object> items = new ArrayList<Object>();
			// An array nested inside an array is collected into one List, unlike a field's own
			// array, whose elements go through add.
			while ((t = jsonParser.nextToken()) != JsonToken.END_ARRAY) {
				if (JsonToken.START_OBJECT == t) {
					ACObject item = new ACObject();
					unmarshallObject(item, jsonParser);
					items.add(item);
				} else {
					items.add(unmarshalValue(t, jsonParser));
				}
			}
			value = items;
		} else if (JsonToken.VALUE_STRING == t) {
			value = jsonParser.getValueAsString();
		} else if (JsonToken.VALUE_TRUE == t || JsonToken.VALUE_FALSE == t) {
			value = jsonParser.getValueAsBoolean();
		} else if (JsonToken.VALUE_NUMBER_INT == t) {
			value = jsonParser.getValueAsLong();
		} else if (JsonToken.VALUE_NUMBER_FLOAT == t) {
			value = jsonParser.getValueAsDouble();
		}
		return value;
	}
}
