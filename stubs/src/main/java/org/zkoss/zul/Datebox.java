/* Stand-in for the host framework's Datebox: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/** A date box: a date value (rendered as its time in milliseconds), its format and its locale. */
public class Datebox extends XulElement {
	private static final String DEFAULT_FORMAT = "yyyy/MM/dd";

	private Date _value;
	private String _format;
	private Locale _locale;

	public Date getValue() {
		return _value;
	}

	public void setValue(Date value) {
		_value = value;
	}

	public String getFormat() {
		return _format;
	}

	public void setFormat(String format) {
		_format = format == null || format.isEmpty() ? null : format;
	}

	/** The format in use: the one given, else yyyy/MM/dd. */
	public String getRealFormat() {
		return _format != null ? _format : DEFAULT_FORMAT;
	}

	/** The locale given, or null for the current one. */
	public Locale getLocale() {
		return _locale;
	}

	/** A language tag such as "de" or "zh-TW" ("zh_TW" too); empty for none. */
	public void setLocale(String locale) {
		_locale = locale == null || locale.isEmpty() ? null : Locale.forLanguageTag(locale.replace('_', '-'));
	}

	public void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		if (_value != null)
			renderer.render("value", _value);
		if (_format != null)
			renderer.render("format", _format);
		if (_locale != null)
			renderer.render("locale", _locale.toLanguageTag());
	}
}
