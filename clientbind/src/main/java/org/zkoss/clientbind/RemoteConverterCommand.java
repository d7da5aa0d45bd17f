package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;
import java.util.Map;

import org.zkoss.bind.Converter;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;

/**
 * Runs a converter's coerceToUi on the server for a value the client sends, and replies with the result as JSON.
 * The converter expression {@code "$tsc$"} stands for String.valueOf.
 */
public class RemoteConverterCommand {
    private ClientBindComposer<?> composer;
    private Component view;

    private RemoteConverterCommand(ClientBindComposer composer) {
        this.composer = composer;
        this.view = composer.view;
    }

    @SuppressWarnings("unchecked")
    private boolean process(String command, Map<String, Object> data) {
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        String converterExpr = (String) args.get("cv");
        Object value = args.get("value");
        // a bean value the client has is sent by its id
        if (value instanceof JSONObject && ((JSONObject) value).containsKey(ClientBindComposer.BEAN_UID)) {
            Object valueBean = composer.getCachedBeanById((String) ((JSONObject) value).get(ClientBindComposer.BEAN_UID));
            if (valueBean != null) {
                value = valueBean;
            }
        }
        Object result;
        if (ClientBindComposer.TO_STRING_CONVERTER.equals(converterExpr)) {
            result = value == null ? null : String.valueOf(value);
        } else {
            // fall back to a dummy component if the target component is not found
            String uuid = (String) args.get("uuid");
            Component target = view.getDesktop().getComponentByUuidIfAny(uuid);
            if (target == null) {
                target = new DummyComponent(view, uuid);
            }
            Map<String, Object> params = (Map<String, Object>) args.get("cvp");
            Converter converter = composer.findConverter(target, converterExpr);
            result = converter.coerceToUi(value, target,
                    composer.prepareConverterContext(target, params != null ? params : Collections.emptyMap()));
        }
        try {
            Clients.sendClientCommand(view, command, new JavaScriptValue(composer.writeValueAsString(result)));
        } catch (JsonProcessingException e) {
            throw UiException.Aide.wrap(e);
        }
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new RemoteConverterCommand(composer).process(command, data);
    }
}
