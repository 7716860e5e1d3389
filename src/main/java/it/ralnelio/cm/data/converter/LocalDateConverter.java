package it.ralnelio.cm.data.converter;

import java.sql.Date;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.LocalDate;

/**
 * Stores a Joda date as an SQL DATE. Null maps to null both ways.
 */
@Converter(autoApply=true)
public class LocalDateConverter implements AttributeConverter<LocalDate, Date> {

	@Override
	public Date convertToDatabaseColumn(LocalDate d) {
		return (d != null ? new Date(d.toDate().getTime()) : null);
	}

	@Override
	public LocalDate convertToEntityAttribute(Date d) {
		return (d != null ? LocalDate.fromDateFields(d) : null);
	}
}
