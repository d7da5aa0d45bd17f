/*
 * Pushes changes of a ListModel bound at expression _expr to the client as an "update@vm" invoke
 * on the view. Content changes send up to _rodSize elements (all when -1) as a map or list with
 * totalSize and optional group info. Selection changes send only the selection under "$sel$". Both
 * paths strip the view-model id prefix and turn getter-call expressions into property names. The
 * composer is transient and is looked up again on activation.
 */
package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.Strings;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.ComponentActivationListener;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelMap;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.impl.GroupsListModel;

/**
 * handle client list model change
 */
class ClientListDataListener implements ListDataListener, Serializable,
        ComponentActivationListener {

    private String _expr;
    private int _rodSize;
    private Component _view;
    /**
     * Not serialized; didActivate reassigns it from the composer of the activated component.
     */
    private transient ClientBindComposer _composer;

    ClientListDataListener(ClientBindComposer composer, String expr, int rodSize) {
        _composer = composer;
        _view = composer.view;
        _expr = expr;
        _rodSize = rodSize;
    }

    /**
     * Equality and hash use only the expression and size, so two listeners for the same binding
     * compare equal regardless of composer or view.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ClientListDataListener that = (ClientListDataListener) o;
        return _rodSize == that._rodSize &&
                Objects.equals(_expr, that._expr);
    }

    public int hashCode() {
        return Objects.hash(_expr, _rodSize);
    }

    @Override
    public void didActivate(Component comp) {
        _composer = (ClientBindComposer) Components.getComposer(comp);
    }

    @Override
    public void willPassivate(Component comp) {
    }

    public void onChange(ListDataEvent event) {
        // Setting this attribute on the composer's view suppresses every update, selection
        // included.
        if (_composer.view.hasAttribute("$DISABLE_CLIENT_UPDATE$")) {
            return;
        }
        int type = event.getType();
        if (ListDataEvent.SELECTION_CHANGED != type) {
            try {
                // With a VM id of vm, "vm.items" becomes "items". If the attribute is missing, the
                // prefix is "null." and usually no stripping happens.
                String vmExprPrefix = _view.getAttribute("$VM_ID$") + ".";
                String expr = _expr;
                if (expr.startsWith(vmExprPrefix)) {
                    expr = expr.substring(vmExprPrefix.length());
                }
                ListModel model = event.getModel();
                int modelSize = model.getSize();
                // With 50 elements and _rodSize 20, 20 are sent while totalSize stays 50; with
                // _rodSize -1, all 50 are sent.
                int size = Math.min(modelSize, _rodSize == -1 ? modelSize : _rodSize);
                Object elements;
                // Elements of a ListModelMap are read as Map.Entry and copied into a HashMap,
                // which does not keep the model's order.
                if (model instanceof ListModelMap){
                    elements = new HashMap<>();
                    Map elementsMap = (Map)elements;
                    for (int i = 0;i < size;i++){
                        Map.Entry entry = (Map.Entry) model.getElementAt(i);
                        elementsMap.put(entry.getKey(),entry.getValue());
                    }
                }else {
                    elements = new ArrayList<>();
                    List elementsList = (List)elements;
                    for (int i = 0;i < size;i++){
                        elementsList.add(model.getElementAt(i));
                    }
                }
                String groupInfoValueString = null;
                if (model instanceof GroupsListModel){
                    groupInfoValueString = ClientBindComposer.getGroupsInfoValueStringFromModel((GroupsListModel) model);
                }
                //flag the current execution before serializing the list
                Executions.getCurrent().setAttribute("$IGNORE_FIRST_LIST_ID$",Boolean.TRUE);
                String result = _composer.writeValueAsString(elements);
                if (!Strings.isEmpty(groupInfoValueString)){
                    // The first character of the serialized result is replaced by "{" followed by
                    // the group info string.
                    result = "{" + groupInfoValueString + result.substring(1);//"groupsInfo": [{"groupOffset": 2,"groupfoot": "2","groupHtml": "2"}],
                }
                // "getItems()" becomes "items" and "isOpen()" becomes "open". Other call
                // expressions keep their text and have only the first character lowercased.
                if (expr.contains("(")) {
                    if(expr.startsWith("get")){
                        int end =expr.indexOf("(");
                        expr = expr.substring(3,end);
                    }else if(expr.startsWith("is")){
                        int end =expr.indexOf("(");
                        expr = expr.substring(2,end);
                    }
                    expr = String.valueOf(expr.charAt(0)).toLowerCase() + expr.substring(1);
                }
                // The leading character is replaced again, so the full model size is sent
                // alongside the possibly truncated elements, e.g. "{totalSize: 50,...".
                result = "{totalSize: " + modelSize + "," + result.substring(1);

                JavaScriptValue updatedListModel = new JavaScriptValue("{" + expr + ":" + result + "}");
                // The key combines expression and event type, so repeated events of the same kind
                // for one expression in a request are meant to collapse to the last response.
                Clients.response(expr + "$" + type,new AuInvoke(_view,"update@vm",new Object[]{expr,updatedListModel}));
            } catch (JsonProcessingException e) {
                throw UiException.Aide.wrap(e);
            }
        } else {
            String vmExprPrefix = _view.getAttribute("$VM_ID$") + ".";
            String expr = _expr;
            if (expr.startsWith(vmExprPrefix)) {
                expr = expr.substring(vmExprPrefix.length());
            }
            if (expr.contains("(")) {
                if(expr.startsWith("get")){
                    int end =expr.indexOf("(");
                    expr = expr.substring(3,end);
                }else if(expr.startsWith("is")){
                    int end =expr.indexOf("(");
                    expr = expr.substring(2,end);
                }
                expr = String.valueOf(expr.charAt(0)).toLowerCase() + expr.substring(1);
            }
            Selectable model = (Selectable) event.getModel();
            JavaScriptValue updatedListModel;
            try {
                // Sends only the current selection, e.g. {items: {"$sel$": [...]}}. A
                // serialization failure here is wrapped in a plain RuntimeException.
                updatedListModel = new JavaScriptValue("{" + expr + ": {\"$sel$\":" + _composer.writeValueAsString(model.getSelection()) + "}}");
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            Clients.response(expr + "$" + type,new AuInvoke(_view,"update@vm",new Object[]{expr,updatedListModel}));
        }
    }
}
