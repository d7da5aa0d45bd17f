/* Stand-in for the host framework's HtmlNativeComponent: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.owasp.encoder.Encode;
import org.zkoss.html.HTMLs;
import org.zkoss.zk.ui.ext.Native;
import org.zkoss.zk.ui.sys.ContentRenderer;

/** A native HTML element of a page: rendered as a zk.Native widget with its opening and closing HTML. */
public class HtmlNativeComponent extends AbstractComponent implements Native {
	private String _prolog = "", _epilog = "";

	public void setPrologContent(String prolog) {
		_prolog = prolog;
	}

	public void setEpilogContent(String epilog) {
		_epilog = epilog;
	}

	public String getWidgetClass() {
		return "zk.Native";
	}

	public void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		renderer.render("prolog", _prolog);
		renderer.render("epilog", _epilog);
	}

	/** Writes HTML elements; attribute values and text are escaped. */
	public static class HtmlHelper implements Native.Helper {
		public void getFirstHalf(StringBuffer sb, String tag, Map<String, ?> props, Collection<String> namespaces) {
			sb.append('<').append(tag);
			for (String ns : namespaces)
				sb.append(' ').append(ns);
			for (Map.Entry<String, ?> me : props.entrySet())
				sb.append(' ').append(me.getKey()).append("=\"")
						.append(Encode.forHtmlAttribute(String.valueOf(me.getValue()))).append('"');
			sb.append(HTMLs.isOrphanTag(tag) ? "/>" : ">");
		}

		public void getSecondHalf(StringBuffer sb, String tag) {
			if (!HTMLs.isOrphanTag(tag))
				sb.append("</").append(tag).append('>');
		}

		public void appendText(StringBuffer sb, String text) {
			sb.append(Encode.forHtmlContent(text));
		}
	}
}
