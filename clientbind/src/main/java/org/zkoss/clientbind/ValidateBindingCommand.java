package org.zkoss.clientbind;

import java.util.Map;

import org.zkoss.bind.proxy.ProxyHelper;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;

/**
 * Validates a value the client sends for a bean property, without setting it, and replies whether it is valid.
 * The messages reach the client through the composer's validation messages.
 */
public class ValidateBindingCommand {
    private ClientBindComposer<?> composer;
    private Component view;

    private ValidateBindingCommand(ClientBindComposer composer) {
        this.composer = composer;
        this.view = composer.view;
    }

    @SuppressWarnings("unchecked")
    private boolean process(String command, Map<String, Object> data) {
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        Map<String, Object> validatorData = (Map<String, Object>) args.get(ClientBindComposer.VALIDATE_BINDING_DATA);
        boolean valid = true;
        if (validatorData != null) {
            String buid = (String) args.get(ClientBindComposer.BEAN_UID);
            String prop = (String) args.get("prop");
            Object value = args.get("value");
            // a form is named by its bean's id with "$$"; it is validated as a form of that bean
            boolean isForm = buid.contains("$$");
            Object bean = composer.getCachedBeanById(buid.replace("$$", ""));
            if (bean == null) {
                throw new UiException("Cannot find the bean of " + buid + " to validate " + prop);
            }
            if (isForm) {
                bean = ProxyHelper.createFormProxy(bean, bean.getClass());
            }
            // a bean value the client has is sent by its id
            if (value instanceof JSONObject && ((JSONObject) value).containsKey(ClientBindComposer.BEAN_UID)) {
                Object valueBean = composer.getCachedBeanById((String) ((JSONObject) value).get(ClientBindComposer.BEAN_UID));
                if (valueBean != null) {
                    value = valueBean;
                }
            }
            value = composer.coerceToBeanProp(bean, prop, value);

            Map<String, Object> validatorProperty = (Map<String, Object>) args.get(ClientBindComposer.VALIDATE_BINDING_PROPERTY);
            // fall back to a dummy component if the target component is not found
            String uuid = (String) validatorProperty.get("uuid");
            Component comp = view.getDesktop().getComponentByUuidIfAny(uuid);
            if (comp == null) {
                comp = new DummyComponent(view, uuid);
            }
            valid = composer.doValidate(validatorData, validatorProperty, bean, comp, prop, value);
        }
        Clients.sendClientCommand(view, command, valid);
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new ValidateBindingCommand(composer).process(command, data);
    }
}
