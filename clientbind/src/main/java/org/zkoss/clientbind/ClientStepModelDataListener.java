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
import org.zkoss.zkmax.zul.StepModel;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;

/**
 * handle client step model change: listens to the steps of a step model and sends the whole step model again
 * as an update@vm call.
 */
class ClientStepModelDataListener implements ListDataListener, Serializable {
    private final String _expr;
    private final Component _view;
    private transient ClientBindComposer<?> _composer;

    ClientStepModelDataListener(ClientBindComposer composer, String expr) {
        _composer = composer;
        _view = composer.view;
        _expr = expr;
    }

    /**
     * Equality uses only the expression; composer and view are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(_expr, ((ClientStepModelDataListener) o)._expr);
    }

    public int hashCode() {
        return Objects.hashCode(_expr);
    }

    public void onChange(ListDataEvent event) {
        if (_composer == null) { // _composer is transient: after activation, it is the view's composer
            _composer = (ClientBindComposer<?>) Components.getComposer(_view);
        }
        if (_composer.view.hasAttribute(ClientBindComposer.DISABLE_CLIENT_UPDATE)) {
            return;
        }
        // the step model whose steps changed
        StepModel<?> stepModel = null;
        for (StepModel<?> model : _composer.modelToStepModel.values()) {
            if (model != null && model.getSteps() == event.getModel()) {
                stepModel = model;
                break;
            }
        }
        if (stepModel == null) {
            return;
        }
        String prop = ClientTreeDataListener.toProperty(_view, _expr);
        try {
            JavaScriptValue updatedStepModel = new JavaScriptValue(
                    "{" + prop + ":" + _composer.writeValueAsString(stepModel) + "}");
            Clients.response(prop, new AuInvoke(_view, "update@vm", new Object[]{prop, updatedStepModel}));
        } catch (JsonProcessingException e) {
            throw UiException.Aide.wrap(e);
        }
    }
}
