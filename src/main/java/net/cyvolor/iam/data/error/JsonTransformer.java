/*
 * Builds a Jackson ObjectMapper that leaves out null properties, and writes objects to JSON
 * strings, optionally filtered by a view class; serialization errors are logged and rethrown
 * unchecked.
 */
package net.cyvolor.iam.data.error;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public class JsonTransformer {

	public static ObjectMapper createMapper() {
		ObjectMapper om = new ObjectMapper ();
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Skip interning and canonicalising field names
        JsonFactory jsonFactory = om.getFactory();
        // Parsed field names become fresh strings instead of interned or shared canonical copies.
        jsonFactory.disable(JsonFactory.Feature.INTERN_FIELD_NAMES);
        jsonFactory.disable(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES);

		return om;
	}
	
	public static String writeJson (ObjectMapper om, Object value, Class clazz) {
		try {
			// A null clazz means no view; otherwise properties are filtered by the Jackson view
			// clazz.
			ObjectWriter writer = (clazz == null ? om.writer() : om.writerWithView(clazz));
			return writer.writeValueAsString(value);
		} catch (Exception e) {
			String msg = "Unable to serialize " + Object.class.getName () + " to json";
			Log.e("JSONTransformer", msg, e);
			throw new RuntimeException(msg, e);
		}
	}
}
