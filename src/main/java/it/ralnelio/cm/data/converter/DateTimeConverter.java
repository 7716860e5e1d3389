package it.ralnelio.cm.data.converter;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Take care to use always UTC dates to avoid problems with different timezones.
 */
@Converter(autoApply=true)
public class DateTimeConverter implements AttributeConverter<DateTime, Timestamp> {

	@Override
	public Timestamp convertToDatabaseColumn(DateTime d) {
		// Only the instant in milliseconds is stored, so the zone of the written value is dropped.
		// Null maps to null both ways.
		return (d != null ? new Timestamp(d.getMillis()) : null);
	}
	
	@Override
	public DateTime convertToEntityAttribute(Timestamp d) {
		// Every value read back is in UTC.
		return (d != null ? new DateTime(d.getTime(), DateTimeZone.UTC) : null);
	}
}
