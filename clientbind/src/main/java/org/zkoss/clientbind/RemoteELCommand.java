package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;

/**
 * Evaluates an expression the client sends against the view and replies with the result as JSON. An expression
 * that names a missing property ends in an error.
 */
public class RemoteELCommand {
    private ClientBindComposer<?> composer;
    private Component view;

    private RemoteELCommand(ClientBindComposer composer) {
        this.composer = composer;
        this.view = composer.view;
    }

    @SuppressWarnings("unchecked")
    private boolean process(String command, Map<String, Object> data) {
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        Object result = composer.evalExpression(view, (String) args.get("ex"));
        try {
            Clients.sendClientCommand(view, command, new JavaScriptValue(composer.writeValueAsString(result)));
        } catch (JsonProcessingException e) {
            throw UiException.Aide.wrap(e);
        }
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new RemoteELCommand(composer).process(command, data);
    }

    /**
     * Evaluates a remote command argument's expression against the view, with the command's other arguments
     * visible by name (as attributes of the view for the evaluation; the view's own attributes of those names
     * are restored afterwards).
     */
    public static Object resolveRemoteEL(ClientBindComposer composer, String expr, Map<String, Object> args) {
        Component view = composer.view;
        Map<String, Object> saved = new HashMap<>();
        try {
            for (Map.Entry<String, Object> me : args.entrySet()) {
                if (me.getValue() == expr) {
                    continue; // the argument being resolved
                }
                String name = me.getKey();
                saved.put(name, view.hasAttribute(name) ? view.getAttribute(name) : NONE);
                view.setAttribute(name, me.getValue());
            }
            return composer.evalExpression(view, expr);
        } finally {
            for (Map.Entry<String, Object> me : saved.entrySet()) {
                if (me.getValue() == NONE) {
                    view.removeAttribute(me.getKey());
                } else {
                    view.setAttribute(me.getKey(), me.getValue());
                }
            }
        }
    }

    /** Marks a name the view had no attribute of. */
    private static final Object NONE = new Object();
}
