package it.ralnelio.cm.data.converter;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.LocalDateTime;

/**
 * Stores a Joda wall time as an SQL TIMESTAMP with the same fields. Null maps to null both ways.
 */
@Converter(autoApply=true)
public class LocalDateTimeConverter implements AttributeConverter<LocalDateTime, Timestamp> {

	@Override
	public Timestamp convertToDatabaseColumn(LocalDateTime d) {
		return (d != null ? new Timestamp(d.toDate().getTime()) : null);
	}

	@Override
	public LocalDateTime convertToEntityAttribute(Timestamp d) {
		return (d != null ? LocalDateTime.fromDateFields(d) : null);
	}
}
