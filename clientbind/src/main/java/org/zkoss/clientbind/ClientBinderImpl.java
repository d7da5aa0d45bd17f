package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Property;
import org.zkoss.bind.PropertyChangeEvent;
import org.zkoss.bind.Validator;
import org.zkoss.bind.annotation.MatchMedia;
import org.zkoss.bind.impl.BindContextUtil;
import org.zkoss.bind.impl.BinderImpl;
import org.zkoss.bind.impl.ParamCall;
import org.zkoss.bind.impl.ValidationContextImpl;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.Composer;

/**
 * The default {@link ClientBinder}. It runs the view model's commands (by {@code @Command} name, else by
 * {@code @MatchMedia} query) and global commands, and, for each property change on its event queue, lets the
 * view's {@link ClientBindComposer} re-bind a replaced model and pushes the new value to the client.
 */
public class ClientBinderImpl extends BinderImpl implements ClientBinder, Serializable {
    private static final long serialVersionUID = 2021090112065024L;

    public ClientBinderImpl(String queueName, String queueScope) {
        super(queueName, queueScope);
    }

    /** The view's composer, or null before the binder is initialized. */
    private ClientBindComposer getComposer() {
        Component view = getView();
        Composer<?> composer = view != null ? Components.getComposer(view) : null;
        return composer instanceof ClientBindComposer ? (ClientBindComposer) composer : null;
    }

    /** The composer's evaluator (which also resolves names on the view); the binder's own before it has a view. */
    @Override
    public BindEvaluatorX getEvaluatorX() {
        ClientBindComposer composer = getComposer();
        return composer != null ? composer.getEvaluatorX() : super.getEvaluatorX();
    }

    /**
     * Runs the {@code @Command} methods named command, else the {@code @MatchMedia} method of that media query,
     * with the arguments (the client's event in {@code $cevt$} made an Event first), then fires what their
     * {@code @NotifyChange} names. If the client tracks arguments ({@code $cta$}), their values after the call are
     * put into the arguments as {@code $ctac$}, which the composer sends back.
     */
    @Override
    public void sendCommand(String command, Map<String, Object> args) {
        if (args != null) {
            parseEventArguments(args, getView(), command);
        }
        Object cevt = args != null ? args.get(ClientBindComposer.COMMAND_EVENT) : null;
        Event evt = cevt instanceof Event ? (Event) cevt : null;

        List<Method> methods = getCommandMethods(command);
        if (methods.isEmpty()) {
            Method media = getMatchMediaValue().get(command);
            if (media != null) {
                methods = Collections.singletonList(media);
            }
        }
        if (methods.isEmpty()) {
            throw new UiException("Cannot find any method annotated with @Command for the command '" + command
                    + "' in " + getViewModel());
        }
        Object viewModel = getViewModel();
        BindContext ctx = BindContextUtil.newBindContext(this, null, false, command, getView(), evt);
        Set<Property> changes = new LinkedHashSet<>();
        for (Method m : methods) {
            ParamCall paramCall = new ParamCall(this, command, args, evt);
            paramCall.call(viewModel, m);
            handleNotifyChange(ctx, viewModel, m, paramCall, changes);
        }
        fireNotifyChanges(changes);

        Object tracked = args != null ? args.get(ClientBindComposer.COMMAND_TRACKING_ARGUMENTS) : null;
        if (tracked instanceof Collection) {
            ClientBindComposer composer = getComposer();
            JSONObject trackedChanges = new JSONObject();
            for (Object name : (Collection<?>) tracked) {
                trackedChanges.put(name, new JavaScriptValue(writeValueAsString(composer, args.get(name))));
            }
            args.put(ClientBindComposer.COMMAND_TRACKING_ARGUMENTS_CHANGES, trackedChanges);
        }
    }

    /** Adds the properties the method's {@code @NotifyChange} names (of the view model) to changes. */
    public static void handleNotifyChange(BindContext ctx, Object viewModel, Method m, ParamCall paramCall,
                                          Set<Property> changes) {
        changes.addAll(BindELContext.getNotifys(m, viewModel, null, null, ctx));
    }

    /** Tells each changed property. */
    @Override
    public void fireNotifyChanges(Set<Property> changes) {
        super.fireNotifyChanges(changes);
    }

    /**
     * Replaces the client's triggering event in the arguments ({@code $cevt$}: a map with "name", "data" and
     * optionally "uuid" of its target) by an Event of that name and data, targeted at that component or else the
     * view.
     */
    public static void parseEventArguments(Map<String, Object> args, Component view, String command) {
        Object info = args.get(ClientBindComposer.COMMAND_EVENT);
        if (info instanceof Map) {
            Map<?, ?> evtInfo = (Map<?, ?>) info;
            Object uuid = evtInfo.get("uuid");
            Component target = null;
            if (uuid != null && view != null && view.getDesktop() != null) {
                target = view.getDesktop().getComponentByUuidIfAny(uuid.toString());
            }
            args.put(ClientBindComposer.COMMAND_EVENT,
                    new Event(String.valueOf(evtInfo.get("name")), target != null ? target : view, evtInfo.get("data")));
        }
    }

    /**
     * Runs the binding's validator (its expression evaluated against comp) on the binding's property. With
     * updateMessages, the messages of comp and the binding's field are replaced by the new ones.
     *
     * @return whether the value is valid
     */
    @Override
    public boolean doValidate(Component comp, ClientSavePropertyBindingImpl binding, boolean updateMessages) {
        BindEvaluatorX evalx = getEvaluatorX();
        BindContext ctx = BindContextUtil.newBindContext(this, binding, true, null, comp, null);
        String expr = binding.getValidatorExpr();
        Object validator = evalx.getValue(ctx, comp, evalx.parseExpressionX(ctx, expr, Object.class));
        if (!(validator instanceof Validator)) {
            throw new UiException("result of expression '" + expr + "' is not a Validator, is " + validator);
        }
        Map<String, Object> validatorArgs = new LinkedHashMap<>();
        if (binding.getValidatorArgs() != null) {
            for (String key : binding.getValidatorArgs().keySet()) {
                validatorArgs.put(key, binding.getValidatorArg(key));
            }
        }
        ValidationContextImpl vctx = new ValidationContextImpl(ctx, binding.getProperty(), binding.getProperties(),
                validatorArgs);
        ((Validator) validator).validate(vctx);

        ValidationMessages messages = getValidationMessages();
        if (updateMessages && messages != null) {
            messages.clearMessages(comp, binding.getFieldName());
            for (Map.Entry<String, List<String>> me : vctx.getMessages().entrySet()) {
                messages.addMessages(comp, binding.getFieldName(), me.getKey(), me.getValue().toArray(new String[0]));
            }
        }
        return vctx.isValid();
    }

    /** The view model's {@code @MatchMedia} methods, by media query (empty when there are none). */
    @Override
    public Map<String, Method> getMatchMediaValue() {
        Map<String, Method> result = new LinkedHashMap<>();
        Class<?> cls = BindUtils.getViewModelClass(getViewModel());
        if (cls != null) {
            List<Method> methods = new ArrayList<>(List.of(cls.getMethods()));
            methods.sort(Comparator.comparing(Method::getName));
            for (Method m : methods) {
                MatchMedia matchMedia = m.getAnnotation(MatchMedia.class);
                if (matchMedia != null) {
                    for (String query : matchMedia.value()) {
                        result.put(query, m);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lets the composer re-bind a model the change replaced, then pushes the new value to the client: for the
     * view model {@code {prop: value}}, for another bean the client has {@code {"$id$": id, prop: value}}, and for
     * "." or "*" the whole bean.
     */
    @Override
    protected void onPropertyChange(PropertyChangeEvent evt) {
        ClientBindComposer<?> composer = getComposer();
        if (composer == null) {
            return;
        }
        composer.notifyPropertyChange(evt);

        Object base = evt.getBase();
        String prop = evt.getProperty();
        if (base == null || prop == null || base instanceof ClientBindComposer || composer.objectMapper == null) {
            return; // nothing the client has, or not rendered yet (the first rendering sends it all)
        }
        boolean isViewModel = base == getViewModel();
        String uid = composer.getBeanUid(base);
        if (!isViewModel && composer.getCachedBeanById(uid) == null) {
            // a bean read back after passivation has another identity hash: the client has it under its cached id
            uid = composer.idMappings.entrySet().stream().filter(me -> me.getValue() == base).map(Map.Entry::getKey)
                    .findFirst().orElse(null);
            if (uid == null) {
                return; // a bean this view's client does not have
            }
        }
        boolean whole = ".".equals(prop) || "*".equals(prop);
        Object value = base;
        if (!whole) {
            try {
                value = readProperty(uid, base, prop);
            } catch (RuntimeException e) {
                return; // not a readable property of the bean, so nothing to send
            }
        }
        String json = writeValueAsString(composer, value);
        String data;
        if (whole) {
            data = json;
        } else if (isViewModel) {
            data = "{" + prop + ":" + json + "}";
        } else {
            data = "{\"" + ClientBindComposer.BEAN_UID + "\":\"" + uid + "\"," + prop + ":" + json + "}";
        }
        Component view = getView();
        Clients.response(view.getUuid() + "$" + uid + "$" + prop,
                new AuInvoke(view, "update@vm", new Object[]{prop, new JavaScriptValue(data)}));
    }

    /** Reads base[prop] with the evaluator, the base held on the view for the moment under its uid. */
    private Object readProperty(String uid, Object base, String prop) {
        Component view = getView();
        BindEvaluatorX evalx = getEvaluatorX();
        BindContext ctx = BindContextUtil.newBindContext(this, null, false, null, view, null);
        Object old = view.getAttribute(uid);
        try {
            view.setAttribute(uid, base);
            String expr = uid + "['" + prop.replace("\\", "\\\\").replace("'", "\\'") + "']";
            return evalx.getValue(ctx, view, evalx.parseExpressionX(ctx, expr, Object.class));
        } finally {
            if (old != null) {
                view.setAttribute(uid, old);
            } else {
                view.removeAttribute(uid);
            }
        }
    }

    private static String writeValueAsString(ClientBindComposer composer, Object value) {
        try {
            return composer.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw UiException.Aide.wrap(e);
        }
    }
}
