/*
 * Applies one value sent from the client to a server-side bean and replies to the client through
 * client commands. processCommand builds a fresh instance per call, copying the composer's view,
 * binder and evaluator into fields, then runs process. process reads the `$ubd$` map, resolves the
 * cached beans, and converts or coerces the value. It then validates and writes the value by one
 * of three paths: an EL expression for bracket paths, the setter (or a Jackson merge) for plain
 * properties, or a direct EL expression when no base bean is cached. Finally it publishes change
 * events or echoes the value to the client.
 */
package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.bind.Property;
import org.zkoss.bind.PropertyChangeEvent;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.NotifyChangeDisabled;
import org.zkoss.bind.annotation.SmartNotifyChange;
import org.zkoss.bind.converter.FormattedTimeConverter;
import org.zkoss.bind.impl.BindContextUtil;
import org.zkoss.bind.init.ViewModelAnnotationResolvers;
import org.zkoss.bind.proxy.ProxyHelper;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.clientbind.ui.util.ObjectMappers;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Objects;
import org.zkoss.lang.reflect.Fields;
import org.zkoss.util.Locales;
import org.zkoss.util.TimeZones;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zel.PropertyNotWritableException;
import org.zkoss.zel.impl.util.ReflectionUtil;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Calendar;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Timebox;

/**
 * Holds per-call state only; every field is assigned once in the constructor from the composer and
 * read by process and its helpers.
 */
public class UpdateBindingCommand {
    private Component view;
    private ClientBinder binder;

    private ClientBindComposer composer;

    private BindEvaluatorX _evalx;

    /**
     * Private so that instances come only from processCommand; composer must already have its
     * binder, view and evaluator set, since they are copied here.
     */
    private UpdateBindingCommand(ClientBindComposer composer) {
        this.binder = composer.getBinder();
        this.view = composer.view;
        this.composer = composer;
        _evalx = this.composer.getEvaluatorX();
    }

    /**
     * Returns the innermost, last property name of a binding path, recursing into the bracket
     * content; for "items[0].name" the bracket closes at 7 before the dot at 8, so it splits on
     * dots and returns "name". For "a.b[c]" the dot at 1 comes first, so it recurses on "c".
     * Quotes inside brackets are kept, so "map['k']" yields "'k'". A "[" needs a later "]".
     */
    private String parseLastPart(String prop) {
        final int startBracket = prop.indexOf("[");
        if (startBracket >= 0) {
            final int startDot = prop.indexOf(".");
            if (startDot >= 0 && startBracket < startDot) {
                final int endBracket = prop.indexOf("]");
                if (endBracket < startDot) { // bracket closes before the dot
                    String[] props = prop.split("\\.");
                    return parseLastPart(props[props.length - 1]);
                }
            }
            return parseLastPart(prop.substring(startBracket + 1, prop.indexOf("]")));
        } else {
            String[] props = prop.split("\\.");
            return props[props.length - 1];
        }
    }

    /**
     * Returns true only when validation rejects the value and the skipped marker was sent; every
     * other completed path returns false. data must hold an "args" map with a "$ubd$" map, and
     * that map must hold a "prop".
     */
    @SuppressWarnings("unchecked")
    private boolean process(String command, Map<String, Object> data) {
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        Map pojo = (Map) args.get("$ubd$");
        String baseId = (String) args.get("baseId");
        String buid = (String) pojo.get("$id$");
        // Ids may carry "$$" markers; they are stripped before the cache lookup so both forms
        // resolve to the same bean.
        if (buid != null) {
            buid = buid.replace("$$", "");
        }
        boolean isForm = false;
        // A base id that changes when "$$" is removed marks a form binding; isForm later selects
        // the full prop for validation and form proxies for base and bean.
        if (baseId != null) {
            String newbuid = baseId.replace("$$", "");
            if (!newbuid.equals(baseId)) {
                isForm = true;
                baseId = newbuid;
            }
        }
        Object base = this.composer.getCachedBeanById(baseId); // form bean
        Object bean = this.composer.getCachedBeanById(buid); // prop bean
        // value and prop are removed from pojo so that the Jackson fallback near the end merges
        // only the remaining fields plus the single property it adds.
        Object value = pojo.remove("value");
        String converterExpr = (String) args.get("cv");
        String prop = (String) pojo.remove("prop");
        String firstProp = parseFirstPart(prop);
        String lastProp = parseLastPart(prop);
        // For a bracket path the bean is replaced by the object its first segment returns, when
        // that getter exists and is non-null; buid is then recomputed for that object, and the
        // bracket write below runs on it.
        boolean isBracket = prop.contains("[");
        if (isBracket && bean != null) {
            // get the getter of the property bean, if none, fall back to base object
            try {
                final Object propBean = Fields.get(bean, firstProp); // check if has getter
                if (propBean != null) {
                    bean = propBean;
                }
            } catch (NoSuchMethodException e) {
                // ignored
            }
            buid = this.composer.getBeanUid(bean);
        }
        if (converterExpr != null) { // convert expr
            String uuid = (String) args.get("uuid");
            Component target = view.getDesktop().getComponentByUuidIfAny(uuid); // element
            // Date-like components send epoch milliseconds as a Long, and the converter expects a
            // Date for them.
            if (value instanceof Long) { // milliseconds from client, convert to date
                // if the target is a date related component
                if (target instanceof Datebox || target instanceof Timebox || target instanceof Calendar) {
                    value = new java.util.Date((Long) value);
                }
            }
            value = this.composer.doConvertCoerceToBean(value, target, converterExpr, (Map) args.get("cvp"));
            final Converter converter = this.composer.findConverter(target, converterExpr);
            // Keeps the day of the bean's current Date and takes only the time of day from the
            // converted value: an old value on some day plus a parsed 14:30:05.000 gives that same
            // day at 14:30:05.000, read in the current ZK time zone.
            if (converter instanceof FormattedTimeConverter) {
                // since we always parse into today's date, but time bean may have other dates,
                // so we have to reset the date
                try {
                    final Object oldDate = Fields.get(bean, lastProp); // check if has getter
                    if (oldDate instanceof java.util.Date && value != null) { // a cleared time stays null
                        java.util.Calendar cal = java.util.Calendar.getInstance();
                        cal.setTimeZone(TimeZones.getCurrent());
                        cal.setTime((java.util.Date) value);
                        int h = cal.get(java.util.Calendar.HOUR_OF_DAY);
                        int m = cal.get(java.util.Calendar.MINUTE);
                        int s = cal.get(java.util.Calendar.SECOND);
                        int ms = cal.get(java.util.Calendar.MILLISECOND);
                        cal.setTime((java.util.Date) oldDate);
                        cal.set(java.util.Calendar.HOUR_OF_DAY, h);
                        cal.set(java.util.Calendar.MINUTE, m);
                        cal.set(java.util.Calendar.SECOND, s);
                        cal.set(java.util.Calendar.MILLISECOND, ms);
                        value = cal.getTime();
                    }
                } catch (NoSuchMethodException e) {
                    // ignored
                }
            }
        } else { // setter or bracket expr
            // json bean -> actually bean
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("$id$")) {
                Object beanById = this.composer.getCachedBeanById(String.valueOf(((JSONObject) value).get("$id$")));
                if (beanById != null) {
                    ObjectReader valueObjectReader = ObjectMappers.SETTER_OBJECT_MAPPER.readerFor(beanById.getClass());
                    try {
                        value = valueObjectReader.readValue(((JSONObject) value).toJSONString());
                    } catch (Exception e) {
                        value = beanById;
                    }
                    if (Objects.equals(value, beanById)) {
                        value = beanById;
                    }
                }
            }
            // Bracket paths are written through EL later, and a missing bean has nothing to coerce
            // against, so only a plain property on a known bean is coerced here.
            if (isBracket || bean == null) {
                // it is not going through coerceToBeanProp
            } else {
                value = this.composer.coerceToBeanProp(bean, lastProp, value);
            }
        }
        // When the binding expression "ex" has a bracket, the part after its first segment becomes
        // the validation property: "vm.items[0]" has first part "vm" of length 2, and the
        // character at 2 is ".", so "items[0]" is validated. parseFirstPart returns a bracket-free
        // expression whole, so such expressions leave validationProp unchanged.
        if (base != null) {
            String validationProp = isForm ? prop : lastProp;
            // expr is form prop (e.g. foo.bar.baz)
            String expr = (String) args.get("ex");
            if (expr != null && !expr.isEmpty()) {
                String exprLastPart = expr;
                String exprFirstPart = this.parseFirstPart(expr);
                int exprFirstPartLength = exprFirstPart.length();
                if (expr.length() != exprFirstPartLength && expr.substring(exprFirstPartLength, exprFirstPartLength + 1).equals(".")) {
                    exprLastPart = expr.substring(exprFirstPartLength + 1);
                    validationProp = exprLastPart;
                }
            }
            // base now becomes the object that validation sees: a form proxy of the cached form
            // bean, or otherwise the property bean itself.
            base = isForm ? ProxyHelper.createFormProxy(base, base.getClass()) : bean;
            // validate the form bean, some form validator may depend on the internal property of bean,
            // e.g. binding user.dob + validator rule for dob minDate: ${user.dob}
            bean = isForm ? ProxyHelper.createFormProxy(bean, bean.getClass()) : bean;
            if (!doValidate(base, args, validationProp, value)) {
                sendSkippedResponse(command);
                return true;
            }
            // Publishes the bean as a view attribute under a temporary name and rewrites the path
            // to start with it, so prop "items[0]" with firstProp "items" and id "u1" evaluates
            // "u1[0]". The finally block removes the attribute even if evaluation throws, and the
            // value is then sent to the client again unconditionally.
            if (isBracket) {
                String beanUid = buid != null ? buid : UUID.randomUUID().toString();
                try {
                    view.setAttribute(beanUid, bean);
                    // bracket notation
                    String propExpr = beanUid + prop.substring(firstProp.length());
                    evaluateExpression(propExpr, value, command);
                } finally {
                    view.removeAttribute(beanUid);
                }
                Clients.sendClientCommand(this.view, command, value);
            } else {
                // Only the first setter returned is used. If a no-argument accessor lookup throws
                // NoSuchMethodException, or the getter's return type cannot accept the setter's
                // parameter type, a localized PropertyNotWritableException is thrown. When the
                // message key is missing, the write continues instead.
                Method setterMethod = null;
                Method[] methods = ReflectionUtil.getSetter(bean.getClass(), lastProp);
                if (methods.length > 0) {
                    setterMethod = methods[0];
                    // check that the getter's return type accepts the setter's parameter type
                    try {
                        AccessibleObject accessibleObject = Classes.getAccessibleObject(bean.getClass(), lastProp, new Class[]{}, 4);
                        if (accessibleObject instanceof Method) {
                            if (!((Method) accessibleObject).getReturnType().isAssignableFrom(setterMethod.getParameterTypes()[0])) {
                                throw new NoSuchMethodException();
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        Locale locale = Locales.getCurrent();
                        ResourceBundle bundle = ResourceBundle.getBundle("org.zkoss.zel.LocalStrings", locale);
                        try {
                            String template = bundle.getString("propertyNotWritable");
                            template = MessageFormat.format(template, bean.getClass().getName(), prop);
                            throw new PropertyNotWritableException(template);
                        } catch (MissingResourceException e1) {
                            // ignored
                        }
                    }
                }
                // check NotifyChange before setting value
                boolean isNotifyDisabled = false;
                NotifyChange annt = null;
                SmartNotifyChange sannt = null;
                // Either notify annotation together with NotifyChangeDisabled is rejected. The
                // disabled flag itself is read from the setter's own annotation, not through the
                // resolvers.
                if (setterMethod != null) {
                    // check if notify change is disabled
                    annt = ViewModelAnnotationResolvers.getAnnotation(setterMethod, NotifyChange.class);
                    NotifyChangeDisabled anntdis = ViewModelAnnotationResolvers.getAnnotation(setterMethod, NotifyChangeDisabled.class);
                    sannt = ViewModelAnnotationResolvers.getAnnotation(setterMethod, SmartNotifyChange.class);
                    if (annt != null && anntdis != null) {
                        throw new UiException("don't use " + NotifyChange.class + " with " + NotifyChangeDisabled.class + ", choose only one");
                    }
                    if (sannt != null && anntdis != null) {
                        throw new UiException("don't use " + SmartNotifyChange.class + " with " + NotifyChangeDisabled.class + ", choose only one");
                    }
                    isNotifyDisabled = setterMethod.getAnnotation(NotifyChangeDisabled.class) != null;
                    // a primitive bean property value can't assign null, change it to 0
                    Class<?> parameterType = setterMethod.getParameterTypes()[0];
                    // A null meant for a numeric primitive becomes Integer 0; null for char or
                    // boolean is passed on unchanged.
                    if (value == null && parameterType.isPrimitive() && !(parameterType.equals(Character.TYPE) || parameterType.equals(Boolean.TYPE))) {
                        value = 0;
                    }
                }
                boolean updateBySetter = false;
                // A JSON value tied to a cached bean is merged into that same instance, and the
                // instance is passed to the setter. An IllegalArgumentException from invoke leaves
                // updateBySetter false, so the Jackson fallback runs; any other failure is wrapped
                // in a UiException.
                if (value instanceof JSONObject) {
                    // if the value is a cached bean, update it in place instead of recreating it
                    String valueBeanUid = (String) ((JSONObject) value).get("$id$");
                    if (valueBeanUid != null) {
                        Object valueBean = this.composer.getCachedBeanById(valueBeanUid);
                        if (valueBean != null) {
                            ObjectReader valueObjectReader = ObjectMappers.SETTER_OBJECT_MAPPER.readerForUpdating(valueBean);
                            try {
                                Object valueObj = valueObjectReader.readValue(JSONValue.toJSONString(value));
                                if (setterMethod != null) {
                                    setterMethod.invoke(bean, valueObj);
                                    updateBySetter = true;
                                }
                            } catch (IllegalArgumentException e) {
                                // fallback to compose map
                            } catch (Exception e) {
                                throw new UiException("Fail to update the bean, " + e.getMessage());
                            }
                        }
                    }
                } else if (setterMethod != null) {
                    try {
                        setterMethod.invoke(bean, value);
                        updateBySetter = true;
                    } catch (IllegalArgumentException e) {
                        // fallback to compose map
                    } catch (Exception e) {
                        throw new UiException("Fail to update the bean, " + e.getMessage());
                    }
                }

                // Fallback write that serializes the remaining pojo fields plus lastProp, with
                // Dates turned into epoch milliseconds for JSON, and merges the result into the
                // bean through the on-fail Jackson reader.
                if (!updateBySetter) {
                    // either we can't find a setter from the bean or invoking the setter result an IllegalArgumentException
                    if (value instanceof java.util.Date) {
                        value = ((java.util.Date) value).getTime();
                    }
                    pojo.put(lastProp, value);
                    String encoded = JSONValue.toJSONString(pojo);
                    try {
                        ObjectReader objectReader = ObjectMappers.SETTER_OBJECT_MAPPER_ON_FAIL.readerForUpdating(bean);
                        objectReader.readValue(encoded);
                    } catch (JsonProcessingException e) {
                        throw UiException.Aide.wrap(e);
                    }
                }
                // With NotifyChange or SmartNotifyChange, every property the setter's annotation
                // names gets a PropertyChangeEvent on the binder's queue. An annotation without
                // values notifies the bound prop itself. The client then receives only the skipped
                // marker, because the events carry the update.
                if (!isNotifyDisabled) { // notify change
                    if (annt != null || sannt != null) {
                        // use notify change list
                        final BindContext bindContext = BindContextUtil.newBindContext(binder, null, true, null, view, null);
                        Set<Property> notifys = BindELContext.getNotifys(setterMethod, bean, null, null, bindContext);
                        if ((annt != null && annt.value().length == 0) || (sannt != null && sannt.value().length == 0)) {
                            notifys.add(BindELContext.prepareProperty(base, prop, null, bindContext));
                        }
                        for (Property notifyProp: notifys) {
                            EventQueue<Event> queue = EventQueues.lookup(binder.getQueueName(), binder.getQueueScope(), true);
                            queue.publish(new PropertyChangeEvent(this.view, notifyProp.getBase(), notifyProp.getProperty()));
                        }
                        sendSkippedResponse(command);
                    } else {
                        // without notify annotations, just sync the current value to the client
                        try {
                            Clients.sendClientCommand(this.view, command, new JavaScriptValue(this.composer.writeValueAsString(value)));
                        } catch (JsonProcessingException e) {
                            ClientBindComposer.log.error("Unable to write a converted value into json, " + e.getMessage());
                        }
                    }
                    // relate notify change, e.g. @DependsOn
                    this.composer.notifyDependsOn(bean, buid, lastProp);
                }
            }
        } else { // non-bean notation
            // no cached base bean, evaluate the expression directly
            String expr = (String) args.get("ex");
            if (expr != null) {
                evaluateExpression(expr, value, command);
            }
        }
        return false;
    }

    /**
     * Sends {"$ubd$": false} as the command's result, which is the reply used when no value is
     * echoed: failed validation or annotation-driven notification.
     */
    private void sendSkippedResponse(String command) {
        JSONObject skippedSign = new JSONObject();
        skippedSign.put("$ubd$", false);
        Clients.sendClientCommand(this.view, command, skippedSign);
    }

    /**
     * Returns the leading segment that a bracket path is resolved against: "user.items[0]" gives
     * "user" because the dot precedes the bracket, and "items[0].name" gives "items". A path
     * without any bracket, such as "foo.bar", is returned whole.
     */
    private String parseFirstPart(String prop) {
        int dotIndex = prop.indexOf(".");
        int bracketIndex = prop.indexOf("[");
        // target notation with a dot before [
        if (dotIndex > 0 && bracketIndex > dotIndex) {
            return prop.substring(0, dotIndex);
        }
        if (bracketIndex > -1) {
            return prop.substring(0, bracketIndex);
        }
        return prop;
    }

    /**
     * Validation runs only when the client sent "$vbd$", and "$vbp$" must then be present too. If
     * the uuid it names matches no component on the desktop, a DummyComponent carrying that uuid
     * stands in, so composer validation always receives a component.
     */
    private boolean doValidate(Object bean, Map<String, Object> args, String prop, Object value) {
        Map validatorData = (Map) args.get("$vbd$");
        if (validatorData != null) {
            Map validatorProperty = (Map) args.get("$vbp$");
            // fall back to a dummy component if the target component is not found
            Component comp = this.view.getDesktop().getComponentByUuidIfAny((String) validatorProperty.get("uuid"));
            if (comp == null) {
                comp = new DummyComponent(this.view, (String) validatorProperty.get("uuid"));
            }
            return this.composer.doValidate(validatorData, validatorProperty, bean, comp, prop, value);
        }
        return true;
    }

    /**
     * Reads the current value first and writes only when it differs by Objects.equals. The client
     * command is sent only after such a write, so an unchanged value produces no reply from this
     * method.
     */
    private void evaluateExpression(String expr, Object value, String command) {
        final BindContext bindContext = BindContextUtil.newBindContext(binder, null, false, null, view, null);
        ExpressionX expressionX = _evalx.parseExpressionX(null, expr, Object.class);
        final Object oldVal = _evalx.getValue(bindContext, view, expressionX);
        if (!Objects.equals(oldVal, value)) {
            _evalx.setValue(bindContext, view, expressionX, value);
            Clients.sendClientCommand(this.view, command, new JavaScriptValue(JSONValue.toJSONString(value)));
        }
    }

    /**
     * Entry point that creates one short-lived instance per client command; see process for the
     * meaning of the returned flag.
     */
    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new UpdateBindingCommand(composer).process(command, data);
    }
}
