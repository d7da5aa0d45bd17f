/*
 * Writes client-binding data into a component's rendered properties. renderProperties picks the
 * components that take part: one whose composer is a ClientBindComposer, or one whose composer is
 * not a BindComposer and that either carries "$CLIENT_BINDINGS$" or has no composer and whose
 * nearest ClientBindComposer-or-BindComposer ancestor is a ClientBindComposer.
 * processComponentBindings then renders each prepared binding group, after annotating @load and
 * @save entries in place. It goes on to forwards, simple-valued attributes, templates and finally
 * shadow elements, each of which becomes its own info list of bindings, reflected properties,
 * insertion uuids and templates. The static DELAY_BINDINGS_ON_FULFILL listener is the one instance
 * shared by every component with an onFulfill command binding.
 */
package org.zkoss.clientbind;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.bind.BindComposer;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.NotifyChangeDisabled;
import org.zkoss.bind.impl.BindContextUtil;
import org.zkoss.bind.impl.BinderUtil;
import org.zkoss.bind.impl.SimpleBindXelContext;
import org.zkoss.clientbind.ui.sys.HtmlTemplateRenders;
import org.zkoss.clientbind.ui.util.ObjectMappers;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.xel.ExpressionX;
import org.zkoss.xel.ValueReference;
import org.zkoss.zel.impl.util.ReflectionUtil;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.HtmlShadowElement;
import org.zkoss.zk.ui.ShadowElement;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.PropertiesRenderer;
import org.zkoss.zk.ui.sys.PropertyAccess;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zuti.zul.Apply;

public class BinderPropertiesRenderer implements PropertiesRenderer {

    private static final Logger log = LoggerFactory.getLogger(BinderPropertiesRenderer.class);
    /**
     * Property names are rendered with their single quotes included, as the binding group keys are
     * at the end of the binding loop.
     */
    private static final String TEMPLATES_INFO = "'templatesInfo'";
    private static final String AT_DEPEND_PACKAGES = "'@dependPkgs'";

    /**
     * Runs when onFulfill reaches the component. It walks up from the target itself to the first
     * ClientBindComposer and traverses the bindings of the target's direct children only.
     */
    private static final EventListener<Event> DELAY_BINDINGS_ON_FULFILL = event -> {//delay process component binding
        final Component comp = event.getTarget();
        Composer composer = null;
        for (Component parent = comp; parent != null; parent = parent.getParent()) {
            composer = Components.getComposer(parent);
            if (composer instanceof ClientBindComposer) {
                break;
            }
        }
        // If no ancestor has a ClientBindComposer, composer ends as the root's composer (possibly
        // null or another type), so this check rather than the loop decides whether to traverse.
        if (composer instanceof ClientBindComposer) {
            Iterator<Component> it = comp.getChildren().iterator();
            while (it.hasNext()) {
                Component kid = it.next();
                if (!kid.hasAttribute("$BINDER_ID$")) {// skip children that have their own binder
                    ((ClientBindComposer) composer).traverseComponentBindings(kid);
                }
            }
        }
        // Sent whether or not any bindings were traversed, so the client-side onFulfill always
        // fires after the server-side pass.
        Clients.response(new AuInvoke(comp, "fire", "onFulfill"));
    };

    /**
     * Components whose composer is a BindComposer render nothing here. A component with some other
     * composer and no "$CLIENT_BINDINGS$" attribute also renders nothing, since the ancestor
     * search runs only when it has no composer at all.
     */
    public void renderProperties(Component component, ContentRenderer contentRenderer) throws IOException {
        Composer composer = Components.getComposer(component);
        if (composer instanceof ClientBindComposer) {
            ClientBindComposer cbc = (ClientBindComposer) composer;
            cbc.renderProperties(contentRenderer);
            processComponentBindings(component, contentRenderer);
        } else if (!(composer instanceof BindComposer)) {
            boolean processClientBindings = component.hasAttribute("$CLIENT_BINDINGS$");
            if (!processClientBindings && composer == null) {
                // Stops at the first ancestor whose composer is either kind of binding composer;
                // ancestors with other composers or none are skipped over.
                for (Component parent = component.getParent(); parent != null; parent = parent.getParent()) {
                    Composer parentComposer = Components.getComposer(parent);
                    if (parentComposer instanceof ClientBindComposer) {
                        processClientBindings = true; //Process grand-children in ClientBind Apply
                        break; // break to render properties in Apply child
                    } else if (parentComposer instanceof BindComposer) {
                        break;
                    }
                }
            }
            if (processClientBindings) {
                processComponentBindings(component, contentRenderer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void processComponentBindings(Component comp, ContentRenderer renderer) throws IOException {
        //process component bindings
        Map<String, Map<String, List<Map>>> preparedBindings = (Map<String, Map<String, List<Map>>>) comp.getAttribute("$CLIENT_BINDINGS$");
        if (preparedBindings != null) {
            for (Entry<String, Map<String, List<Map>>> me : preparedBindings.entrySet()) {
                String key = me.getKey();
                if ("@load".equals(key)) {
                    processPropertyLoad(comp.getClass(), me.getValue());
                } else if ("@save".equals(key)) { //record whether the save target's setter has @NotifyChange or @NotifyChangeDisabled
                    for (Entry<String, List<Map>> mme : me.getValue().entrySet()) {
                        Map<String, Object> map = mme.getValue().get(0);
                        try {
                            ClientBinder _binder = (ClientBinder) BinderUtil.getBinder(comp, true);
                            // A bind context for the binder's view is set up before the expression
                            // is parsed and evaluated.
                            BindContextUtil.newBindContext(_binder, null, false, null, _binder.getView(), null);
                            ExpressionX expressionX = _binder.getEvaluatorX().parseExpressionX(null, ((String[]) map.get("value"))[0], Object.class);
                            ValueReference valueReference = expressionX.getValueReference(new SimpleBindXelContext(comp, _binder, null, null));
                            Object base = valueReference.getBase();
                            Method[] methods = ReflectionUtil.getSetter(base.getClass(), (String) valueReference.getProperty());
                            if (methods != null) {
                                if (methods[0].getAnnotation(NotifyChangeDisabled.class) != null) {
                                    map.put("NotifyChange", Boolean.FALSE);
                                } else if (methods[0].getAnnotation(NotifyChange.class) != null) {
                                    map.put("NotifyChange", Boolean.TRUE); // just a flag for identify annotation on saving
                                }
                            }
                        } catch (Exception ex) {//ignore
                        }
                    }
                } else if ("@command".equals(key)) {
                    for (Entry<String, List<Map>> mme : me.getValue().entrySet()) {
                        // An onFulfill command binding makes the server traverse child bindings
                        // lazily through DELAY_BINDINGS_ON_FULFILL when the event arrives.
                        if ("onFulfill".equals(mme.getKey())) {
                            comp.addEventListener("onFulfill", DELAY_BINDINGS_ON_FULFILL); // once, however often it renders
                        }
                    }
                }
                renderer.render("'" + key + "'", me.getValue());
            }
        }
        //process component Forwards
        Map<String, AbstractComponent.ForwardInfo> forwards = ((ComponentCtrl) comp).getForwards();
        if (!forwards.isEmpty()) {
            JSONObject json = new JSONObject();
            for (Entry<String, AbstractComponent.ForwardInfo> forward : forwards.entrySet()) {
                AbstractComponent.ForwardInfo forwardInfo = forward.getValue();
                List<AbstractComponent.TargetInfo> targets = forwardInfo.getTargets();
                json.put(forward.getKey(), targets.stream().map(targetInfo -> {
                    Object target = targetInfo.getTarget();
                    if (target instanceof Component) {
                        JSONObject obj = new JSONObject();
                        Component targetComponent = (Component) target;
                        Map<String, Map<String, List<Map>>> targetBindings = (Map<String, Map<String, List<Map>>>) targetComponent.getAttribute("$CLIENT_BINDINGS$");
                        if (targetBindings != null) {
                            if (targetBindings.containsKey("@command")) {
                                Map<String, List<Map>> commandBindings = targetBindings.get("@command");
                                if (commandBindings.containsKey(targetInfo.getEvent())) {
                                    obj.put(targetComponent.getId(), targetInfo.getEvent());
                                }
                            }
                        }
                        return !obj.isEmpty() ? obj : null;
                    } else
                        return null; //ignore forward targets that are not components
                }).filter(Objects::nonNull).collect(Collectors.toList()));
            }
            renderer.render("'@forwards'", json);// component forwards rendered as property
        }
        //process component Attributes
        Map<String, Object> attributes = comp.getAttributes(0);
        if (!attributes.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            for (Entry<String, Object> me : attributes.entrySet()) {
                Object value = me.getValue();
                if (value instanceof String || value instanceof Boolean || value instanceof Number) {
                    jsonObject.put(me.getKey(), me.getValue());
                }
            }
            if (!jsonObject.isEmpty()) {
                renderer.render("attributes", jsonObject);
            }
        }
        //process component templates
        collectTemplates(comp, renderer);
        //process ShadowElements
        processShadowComponentBindings(comp, renderer);
    }

    /**
     * Each shadow root becomes a list of ["clientbind.<SimpleClassName>Info", properties,
     * templates], with templates present only when there are any. The properties map is filled in
     * order: bindings, uuid, reflected _properties, Apply _props not already present, then
     * previousInsertion and nextInsertion, so later puts overwrite same-named earlier keys.
     */
    @SuppressWarnings("unchecked")
    private void processShadowComponentBindings(Component comp, ContentRenderer renderer) throws IOException {
        if (comp instanceof ComponentCtrl) {
            List shadowInfos = new LinkedList<>();
            for (ShadowElement shadowElement : ((ComponentCtrl) comp).getShadowRoots()) {
                Component shadowComp = (Component) shadowElement;
                List shadowInfo = new LinkedList<>();
                shadowInfo.add("clientbind." + shadowComp.getClass().getSimpleName() + "Info");
                Map<String, Object> properties = new LinkedHashMap<>();
                //... process client bindings
                Map<String, Map<String, List<Map>>> preparedBindings = (Map<String, Map<String, List<Map>>>) shadowComp.getAttribute("$CLIENT_BINDINGS$");
                if (preparedBindings != null) {
                    for (Entry<String, Map<String, List<Map>>> me : preparedBindings.entrySet()) {
                        String key = me.getKey();
                        if ("@load".equals(key)) {
                            processPropertyLoad(shadowElement.getClass(), me.getValue());
                        }
                        properties.put(key, me.getValue());
                    }
                }
                //... process properties
                try {
                    properties.put("uuid", shadowComp.getUuid());
                    // getDeclaredField looks only at the runtime class, not its superclasses. If
                    // it throws, the failure is logged at debug and the remaining reflected
                    // properties are skipped, but insertion uuids and templates are still
                    // collected.
                    Field shadowPropertiesField = shadowComp.getClass().getDeclaredField("_properties");
                    shadowPropertiesField.setAccessible(true);
                    HashMap<String, PropertyAccess> shadowProperties = (HashMap<String, PropertyAccess>) shadowPropertiesField.get(shadowComp);
                    for (Entry<String, PropertyAccess> prop : shadowProperties.entrySet()) {
                        properties.put(prop.getKey(), prop.getValue().getValue(shadowComp)); // put all properties in maps
                    }
                    shadowPropertiesField.setAccessible(false);
                    if (shadowComp instanceof Apply) {
                        Field applyPropsField = shadowComp.getClass().getDeclaredField("_props");
                        applyPropsField.setAccessible(true);
                        HashMap<String, Object> applyProperties = (HashMap<String, Object>) applyPropsField.get(shadowComp);
                        for (Entry<String, Object> prop : applyProperties.entrySet()) {
                            if (!properties.containsKey(prop.getKey())) { //already collected properties take precedence over Apply's props
                                properties.put(prop.getKey(), prop.getValue());
                            }
                        }
                        applyPropsField.setAccessible(false);
                    }
                } catch (Exception e) {
                    log.debug(e.getMessage());
                }
                //... process ShadowElement's insertions
                Component previousInsertion = ((HtmlShadowElement) shadowElement).getPreviousInsertion();
                // The client receives uuids of the neighbouring insertion components, or null when
                // there is none on that side.
                properties.put("previousInsertion", previousInsertion != null ? previousInsertion.getUuid() : null);
                Component nextInsertion = ((HtmlShadowElement) shadowElement).getNextInsertion();
                properties.put("nextInsertion", nextInsertion != null ? nextInsertion.getUuid() : null);
                shadowInfo.add(properties);
                //... process templates
                List<JavaScriptValue> templates = collectTemplates(shadowComp, null);
                if (!templates.isEmpty()) {
                    shadowInfo.add(templates);
                }
                shadowInfos.add(shadowInfo);
            }
            // The property is rendered only when the component has at least one shadow root.
            if (!shadowInfos.isEmpty()) {
                renderer.render("'@shadowElements'", shadowInfos);
            }
        }
    }

    /**
     * Each named template is rendered to a JavaScript value, and all templates add their
     * dependency packages to one shared set. With a renderer, the list and the set (as a JSON
     * array) are written as properties. The list is returned either way and is empty when the
     * component has no templates.
     */
    private List<JavaScriptValue> collectTemplates(Component comp, ContentRenderer renderer) throws IOException {
        Set<String> templateNames = comp.getTemplateNames();
        Set<String> dependPkgs = new HashSet<>();
        List<JavaScriptValue> templates = templateNames.stream().map(name -> {
            Template template = comp.getTemplate(name);
            return new JavaScriptValue(HtmlTemplateRenders.renderTemplate(template, comp, dependPkgs));
        }).collect(Collectors.toList());
        if (!templates.isEmpty() && renderer != null) {
            renderer.render(TEMPLATES_INFO, templates);
            renderer.render(AT_DEPEND_PACKAGES, new JavaScriptValue(JSONValue.toJSONString(dependPkgs)));
        }
        return templates;
    }

    /**
     * For each loaded property that ObjectMappers reports as String-typed on compClz, every
     * binding map lacking LOAD_TYPE gets ["java.lang.String"]. The check runs once per property,
     * and an existing LOAD_TYPE is kept.
     */
    private void processPropertyLoad(Class<?> compClz, Map<String, List<Map>> loadBindingInfo) {
        for (Entry<String, List<Map>> mme : loadBindingInfo.entrySet()) {
            boolean isPropertyLoadStringType = ObjectMappers.isPropertyLoadStringType(compClz, mme.getKey());
            for (Map loadBindingAnno : mme.getValue()) {
                if (!loadBindingAnno.containsKey("LOAD_TYPE") && isPropertyLoadStringType) {
                    loadBindingAnno.put("LOAD_TYPE", new String[]{"java.lang.String"});
                }
            }
        }
    }
}
