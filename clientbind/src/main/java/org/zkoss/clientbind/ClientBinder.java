package org.zkoss.clientbind;

import java.lang.reflect.Method;
import java.util.Map;

import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.Component;

/**
 * The binder of a {@link ClientBindComposer}: the bindings live on the client, so the server side runs the view
 * model's commands, validates what the client sends and pushes changed properties back.
 */
public interface ClientBinder extends Binder {
    /**
     * Runs the validator of a save binding on its property; with updateMessages, the component's messages for the
     * binding's field are replaced by those of this validation.
     *
     * @return whether the value is valid
     */
    boolean doValidate(Component comp, ClientSavePropertyBindingImpl binding, boolean updateMessages);

    /** The view model's match-media commands: each media query mapped to its method. */
    Map<String, Method> getMatchMediaValue();
}
