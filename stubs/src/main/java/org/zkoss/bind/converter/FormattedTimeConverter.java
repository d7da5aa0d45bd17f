/* Stand-in for the host framework's FormattedTimeConverter: a plain replacement written from its callers. */
package org.zkoss.bind.converter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.util.Locales;
import org.zkoss.util.TimeZones;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;

/**
 * A time and its text, by the converter argument "format" (default {@code HH:mm:ss}). The text is read as that
 * time of today.
 */
public class FormattedTimeConverter implements Converter<Object, Object, Component>, Serializable {
	public Object coerceToUi(Object val, Component comp, BindContext ctx) {
		return val == null ? null : newFormat(ctx).format((Date) val);
	}

	public Object coerceToBean(Object val, Component comp, BindContext ctx) {
		if (val == null || val.toString().isEmpty())
			return null;
		Date time;
		if (val instanceof Date) {
			time = (Date) val;
		} else {
			try {
				time = newFormat(ctx).parse(val.toString());
			} catch (ParseException e) {
				throw UiException.Aide.wrap(e, e.getMessage());
			}
		}
		Calendar cal = Calendar.getInstance(TimeZones.getCurrent(), Locales.getCurrent());
		cal.setTime(time);
		Calendar today = Calendar.getInstance(TimeZones.getCurrent(), Locales.getCurrent());
		for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
			today.set(field, cal.get(field));
		return today.getTime();
	}

	private static SimpleDateFormat newFormat(BindContext ctx) {
		Object format = ctx != null ? ctx.getConverterArg("format") : null;
		SimpleDateFormat sdf = new SimpleDateFormat(format != null ? format.toString() : "HH:mm:ss", Locales.getCurrent());
		sdf.setTimeZone(TimeZones.getCurrent());
		return sdf;
	}
}
