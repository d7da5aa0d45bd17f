package org.zkoss.clientbind;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Property;
import org.zkoss.bind.impl.BindContextUtil;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.zk.ui.Component;

/**
 * The save binding a validator sees: the component and field the client saves from, the property with its new
 * value, the validator expression and arguments the client sent, and the other properties sent with it (e.g. of
 * a form). It is the binding of the validator's BindContext.
 */
public class ClientSavePropertyBindingImpl {
    private final ClientBinder binder;
    private final Component comp;
    private final String field;
    private final Property property;
    private final String validatorExpr;
    private final Map<String, Object> validatorArgs;
    private final Set<Property> properties;

    public ClientSavePropertyBindingImpl(ClientBinder binder, Component comp, String field, Property property,
                                         String validatorExpr, Map<String, Object> validatorArgs,
                                         Set<Property> properties) {
        this.binder = binder;
        this.comp = comp;
        this.field = field;
        this.property = property;
        this.validatorExpr = validatorExpr;
        this.validatorArgs = validatorArgs;
        this.properties = properties;
    }

    public ClientBinder getBinder() {
        return binder;
    }

    public Component getComponent() {
        return comp;
    }

    public String getFieldName() {
        return field;
    }

    public Property getProperty() {
        return property;
    }

    public String getValidatorExpr() {
        return validatorExpr;
    }

    /** The validator's arguments as the client sent them. */
    public Map<String, Object> getValidatorArgs() {
        return validatorArgs;
    }

    /**
     * The validator's argument of that name: a text (alone, or the only item of a list) is an expression,
     * evaluated against the component; any other value is returned as sent.
     */
    public Object getValidatorArg(String name) {
        Object value = validatorArgs != null ? validatorArgs.get(name) : null;
        if (value instanceof List && ((List<?>) value).size() == 1) {
            value = ((List<?>) value).get(0);
        }
        if (value instanceof String) {
            BindEvaluatorX evalx = binder.getEvaluatorX();
            BindContext ctx = BindContextUtil.newBindContext(binder, this, false, null, comp, null);
            value = evalx.getValue(ctx, comp, evalx.parseExpressionX(ctx, (String) value, Object.class));
        }
        return value;
    }

    /** The other properties sent for the validation. */
    public Set<Property> getProperties() {
        return properties;
    }
}
