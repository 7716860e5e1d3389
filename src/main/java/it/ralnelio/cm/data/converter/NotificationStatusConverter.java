/*
 * Packs a notification Status into one integer for storage and back: bit 1 holds read and bit 0
 * holds hidden, so a read and hidden status is stored as 3.
 */
package it.ralnelio.cm.data.converter;

import it.ralnelio.cm.data.Notification.Status;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class NotificationStatusConverter implements AttributeConverter<Status, Integer> {
	private static final int STATUS_READ = 2;
	private static final int STATUS_HIDE = 1;
	
	@Override
	public Integer convertToDatabaseColumn(Status s) {
		int i = (s.isRead() ? 1:0) << 1;
		i += (s.isHidden() ? 1:0);
		return i;
	}
	
	@Override
	public Status convertToEntityAttribute(Integer i) {
		// Any bits above the lowest two are ignored.
		return new Status((i & STATUS_HIDE) > 0, (i & STATUS_READ) > 0);
	}
}
