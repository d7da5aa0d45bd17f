package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.Objects;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.ComponentActivationListener;
import org.zkoss.zul.event.TreeDataEvent;
import org.zkoss.zul.event.TreeDataListener;

/**
 * handle client tree model change: the whole tree model is sent again as an update@vm call.
 */
class ClientTreeDataListener implements TreeDataListener, Serializable, ComponentActivationListener {
    private final Component _comp;
    private final String _expr;
    private final Component _view;
    private transient ClientBindComposer<?> _composer;

    ClientTreeDataListener(ClientBindComposer composer, Component comp, String expr) {
        _composer = composer;
        _view = composer.view;
        _comp = comp;
        _expr = expr;
    }

    /**
     * Equality uses only the component and the expression; composer and view are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ClientTreeDataListener that = (ClientTreeDataListener) o;
        return Objects.equals(_comp, that._comp) && Objects.equals(_expr, that._expr);
    }

    public int hashCode() {
        return Objects.hash(_comp, _expr);
    }

    @Override
    public void didActivate(Component comp) {
        // _composer is transient, so it is restored from the component's composer after activation.
        _composer = (ClientBindComposer<?>) Components.getComposer(comp);
    }

    @Override
    public void willPassivate(Component comp) {
    }

    public void onChange(TreeDataEvent event) {
        if (_composer.view.hasAttribute(ClientBindComposer.DISABLE_CLIENT_UPDATE)) {
            return;
        }
        String prop = toProperty(_view, _expr);
        try {
            JavaScriptValue updatedTreeModel = new JavaScriptValue(
                    "{" + prop + ":" + _composer.writeValueAsString(event.getModel()) + "}");
            Clients.response(prop, new AuInvoke(_view, "update@vm", new Object[]{prop, updatedTreeModel}));
        } catch (JsonProcessingException e) {
            throw UiException.Aide.wrap(e);
        }
    }

    /**
     * The view model property a model expression names, as ClientListDataListener sends it: without the
     * view model's name ("vm.items" gives "items"), and a getter call reduced to its property name
     * ("getItems()" gives "items", "isOpen()" gives "open"; any other call keeps its text with the first
     * letter lower-cased).
     */
    static String toProperty(Component view, String expr) {
        String vmExprPrefix = view.getAttribute(ClientBindComposer.VM_ID) + ".";
        if (expr.startsWith(vmExprPrefix)) {
            expr = expr.substring(vmExprPrefix.length());
        }
        if (expr.contains("(")) {
            if (expr.startsWith("get")) {
                expr = expr.substring(3, expr.indexOf("("));
            } else if (expr.startsWith("is")) {
                expr = expr.substring(2, expr.indexOf("("));
            }
            expr = String.valueOf(expr.charAt(0)).toLowerCase() + expr.substring(1);
        }
        return expr;
    }
}
