/*
 * Jackson serializer that writes a Joda DateTime as a string, formatted with one shared pattern.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> {
    /**
     * Joda formatters are immutable and thread-safe, so one static instance serves every call.
     */
    private static DateTimeFormatter formatter = DateTimeFormat.forPattern(Utils.substring("", 6));

    @Override
	public void serialize(DateTime dt, JsonGenerator jsonGenerator,
            SerializerProvider provider) throws IOException, JsonProcessingException {
    	jsonGenerator.writeObject(formatter.print(dt));
    }

}
