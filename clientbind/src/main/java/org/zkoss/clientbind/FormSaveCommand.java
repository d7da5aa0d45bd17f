package org.zkoss.clientbind;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.Map;

import org.zkoss.bind.impl.BindContextUtil;
import org.zkoss.bind.proxy.FormProxyObject;
import org.zkoss.bind.proxy.ProxyHelper;
import org.zkoss.clientbind.ui.util.ObjectMappers;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;

/**
 * Saves a form: the values the client sends are applied to a form of the original bean, the form is validated if
 * the client sends its validator, and only a valid form is submitted to the bean, which is then announced as
 * changed. The reply tells whether it was saved; validation messages reach the client through the composer's
 * validation messages.
 */
public class FormSaveCommand {
    private ClientBindComposer<?> composer;
    private Component view;

    private FormSaveCommand(ClientBindComposer composer) {
        this.composer = composer;
        this.view = composer.view;
    }

    @SuppressWarnings("unchecked")
    private boolean process(String command, Map<String, Object> data) {
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        String formId = (String) args.get(ClientBindComposer.BEAN_UID);
        Object origin = composer.getCachedBeanById(formId.replace("$$", ""));
        if (origin == null) {
            throw new UiException("Cannot find the bean of form " + formId);
        }
        composer.initCachedFormBeans();
        try {
            FormProxyObject form = (FormProxyObject) ProxyHelper.createFormProxy(origin, origin.getClass());
            composer.setCachedFormBeanById(composer.getBeanUid(form), form);

            // apply the sent values to the form (through the setters of the bean's class)
            Object values = args.get("value");
            if (values != null) {
                ObjectReader reader = ObjectMappers.SETTER_OBJECT_MAPPER.readerForUpdating(form)
                        .forType(origin.getClass());
                try {
                    reader.readValue(JSONValue.toJSONString(values));
                } catch (IOException e) {
                    throw UiException.Aide.wrap(e);
                }
            }

            boolean valid = true;
            Map<String, Object> validatorData = (Map<String, Object>) args.get(ClientBindComposer.VALIDATE_SAVE_FORM_BINDING);
            if (validatorData != null) {
                Map<String, Object> validatorProperty =
                        (Map<String, Object>) args.get(ClientBindComposer.VALIDATE_BINDING_COMPONENT_PROPERTY);
                // fall back to a dummy component if the target component is not found
                String uuid = (String) validatorProperty.get("uuid");
                Component comp = view.getDesktop().getComponentByUuidIfAny(uuid);
                if (comp == null) {
                    comp = new DummyComponent(view, uuid);
                }
                // the form as a whole: the bean itself (".") with the form as its value
                valid = composer.doValidate(validatorData, validatorProperty, origin, comp, ".", form);
            }
            if (valid) {
                form.submitToOrigin(BindContextUtil.newBindContext(composer.getBinder(), null, true, null, view, null));
                composer.getBinder().notifyChange(origin, ".");
            }
            Clients.sendClientCommand(view, command, valid);
        } finally {
            composer.clearCachedFormBeans();
        }
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new FormSaveCommand(composer).process(command, data);
    }
}
