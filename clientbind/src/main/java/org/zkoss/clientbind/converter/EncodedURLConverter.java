package org.zkoss.clientbind.converter;

import java.io.Serializable;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.lang.Strings;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;

/**
 * A converter that will rewrite a URL prefixed with {@code ~./} to a properly
 * encoded URL if it's bounded by ClientBindComposer.
 */
public class EncodedURLConverter implements Converter, Serializable {
    /**
     * Only a URL that is non-empty and starts with "~./" is rewritten; null and empty values pass
     * through unchanged.
     */
    @Override
    public Object coerceToUi(Object val, Component component, BindContext ctx) {
        String url = val == null ? null : val.toString();
        if (!Strings.isEmpty(url) && url.startsWith("~./")) {
            // Encoding applies only when the binding context's class name starts with the
            // ClientBindComposer name; other contexts get the URL back as is.
            if (ctx.getClass().getName().startsWith("org.zkoss.clientbind.ClientBindComposer"))
                url = Executions.getCurrent().encodeURL(url);
        }
        return url;
    }

    /**
     * Values from the client are returned unchanged.
     */
    @Override
    public Object coerceToBean(Object val, Component component, BindContext ctx) {
        return val;
    }
}
