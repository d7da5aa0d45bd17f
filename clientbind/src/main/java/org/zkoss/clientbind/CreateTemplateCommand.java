/*
 * Answers a client request for one component's named template. The static processCommand makes a
 * fresh instance holding the composer's view, then process reads "uuid" and "name" from the
 * request's args, renders that template with HtmlTemplateRenders and sends the markup and the
 * collected widget packages back under the same command name.
 */
package org.zkoss.clientbind;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zkoss.clientbind.ui.sys.HtmlTemplateRenders;
import org.zkoss.json.JSONValue;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;

/**
 * Renders a component's named template and replies with it, with the widget packages it depends on, in the shape
 * the templates are rendered with at first (templatesInfo and '@dependPkgs').
 */
public class CreateTemplateCommand {
    private Component view;

    private CreateTemplateCommand(ClientBindComposer composer) {
        this.view = composer.view;
    }

    @SuppressWarnings("unchecked")
    private boolean process(String command, Map<String, Object> data) {
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        String uuid = (String) args.get("uuid");
        Component comp = view.getDesktop().getComponentByUuidIfAny(uuid);
        if (comp == null) {
            throw new UiException("Cannot find the component " + uuid);
        }
        Set<String> dependPkgs = new HashSet<>();
        // renderTemplate fills dependPkgs as it renders. The HashSet drops duplicate packages, so
        // their order is not kept.
        String template = HtmlTemplateRenders.renderTemplate(comp.getTemplate((String) args.get("name")), comp, dependPkgs);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("template", new JavaScriptValue(template));
        // The set goes as a JSON array text, wrapped so the client gets an array rather than a
        // quoted string.
        reply.put("dependPkgs", new JavaScriptValue(JSONValue.toJSONString(dependPkgs)));
        Clients.sendClientCommand(view, command, reply);
        // The result is true whenever a reply was sent; every failure throws instead.
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new CreateTemplateCommand(composer).process(command, data);
    }
}
