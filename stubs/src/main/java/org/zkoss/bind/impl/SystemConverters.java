/* Stand-in for the host framework's SystemConverters: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.bind.converter.FormattedTimeConverter;
import org.zkoss.util.Locales;
import org.zkoss.util.TimeZones;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.GroupsModel;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.impl.GroupsListModel;

/** The converters known by name: formattedDate, formattedTime and listboxModelConverter. */
public class SystemConverters {
	private static final Map<String, Converter<?, ?, ?>> _converters = new HashMap<>();

	static {
		_converters.put("formattedDate", new FormattedDateConverter());
		_converters.put("formattedTime", new FormattedTimeConverter());
		_converters.put("listboxModelConverter", new ListboxModelConverter());
	}

	/** The converter of that name, or null. */
	@SuppressWarnings("rawtypes")
	public static Converter get(String name) {
		return _converters.get(name);
	}

	/** A date and its text, by the converter argument "format" (a SimpleDateFormat pattern). */
	private static class FormattedDateConverter implements Converter<Object, Object, Component>, Serializable {
		public Object coerceToUi(Object val, Component comp, BindContext ctx) {
			return val == null ? null : newFormat(ctx).format((Date) val);
		}

		public Object coerceToBean(Object val, Component comp, BindContext ctx) {
			if (val == null || val.toString().isEmpty())
				return null;
			if (val instanceof Date)
				return val;
			try {
				return newFormat(ctx).parse(val.toString());
			} catch (ParseException e) {
				throw UiException.Aide.wrap(e, e.getMessage());
			}
		}

		private static SimpleDateFormat newFormat(BindContext ctx) {
			Object format = ctx.getConverterArg("format");
			if (format == null)
				throw new UiException("format attribute not found");
			SimpleDateFormat sdf = new SimpleDateFormat(format.toString(), Locales.getCurrent());
			sdf.setTimeZone(TimeZones.getCurrent());
			return sdf;
		}
	}

	/** The model of a listbox or grid: a ListModel as is, a GroupsModel as its list, a collection or array as a ListModelList. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static class ListboxModelConverter implements Converter<Object, Object, Component>, Serializable {
		public Object coerceToUi(Object val, Component comp, BindContext ctx) {
			if (val == null || val instanceof ListModel)
				return val;
			if (val instanceof GroupsModel)
				return GroupsListModel.toListModel((GroupsModel) val);
			if (val instanceof Collection)
				return new ListModelList((Collection) val);
			if (val.getClass().isArray()) {
				List<Object> list = new ArrayList<>();
				for (int i = 0, n = Array.getLength(val); i < n; i++)
					list.add(Array.get(val, i));
				return new ListModelList(list);
			}
			return val;
		}

		public Object coerceToBean(Object val, Component comp, BindContext ctx) {
			return val;
		}
	}
}
