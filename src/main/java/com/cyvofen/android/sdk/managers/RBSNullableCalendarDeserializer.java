/*
 * Lenient Calendar deserializer: it delegates to Jackson's standard Gregorian calendar parser and
 * returns null instead of failing when the value cannot be parsed.
 */
package com.cyvofen.android.sdk.managers;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.deser.std.CalendarDeserializer;

public class RBSNullableCalendarDeserializer extends JsonDeserializer<Calendar> {
	  
	  @Override
	  public Calendar deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
	    CalendarDeserializer standardDeserializer = new CalendarDeserializer(GregorianCalendar.class);
	    
	    Calendar calendar = null;

	    try {
	    	// Any parse failure, such as a malformed date string, is swallowed and leaves calendar
	    	// as null.
	    	calendar = standardDeserializer.deserialize(jp, ctxt);
	    } catch (Exception ex) { }
	    
	    return calendar;
	  }

}
