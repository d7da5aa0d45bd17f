/*
 * Handles a client command that creates a nested view model. It composes a fresh
 * ClientBindComposer on a hidden NoDOM placeholder attached to the current page, using a view
 * model initialised by the outer composer. It then serializes that view model and sends the
 * command back to the outer view with the VM map, the placeholder uuid and the optional vmsg name.
 * Execution args from the request are pushed for the duration and popped in finally. Each call
 * goes through the static processCommand on a new instance.
 */
package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.json.JSONObject;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.util.Maps;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zul.NoDOM;

public class CreateViewModelCommand {
    private ClientBindComposer composer;
    private Component view;

    private CreateViewModelCommand(ClientBindComposer composer) {
        this.composer = composer;
        this.view = composer.view;
    }

    /**
     * The data map must hold an "args" map, which may carry "vmId", "vm" and "execArgs".
     */
    private boolean process(String command, Map<String, Object> data) {
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        final NoDOM dummy = new NoDOM();
        dummy.setVisible(false);
        dummy.setPage(((ExecutionCtrl) Executions.getCurrent()).getCurrentPage());
        JSONObject execArgs = (JSONObject) args.get("execArgs");
        try {
            if (execArgs != null) {
                Executions.getCurrent().pushArg(execArgs);
            }
            String vmId = (String) args.get("vmId");
            Object vmInfo = args.get("vm");
            // A JSON object for "vm" is a reference resolved through its "$id$" to a bean cached
            // by the outer composer; any other value is passed on as is.
            if (vmInfo instanceof JSONObject) {
                vmInfo = composer.getCachedBeanById((String) ((JSONObject) vmInfo).get("$id$"));
            }
            final ClientBindComposer newClientBindComposer = new ClientBindComposer(true);
            try {
                // The view is assigned before wiring, and the two compose phases run in this
                // order; any failure is rethrown wrapped in a UiException.
                newClientBindComposer.view = dummy;
                ConventionWires.wireController(dummy, newClientBindComposer);
                newClientBindComposer.doBeforeComposeChildren0(dummy, composer.initInnerViewModel(composer.getEvaluatorX(), dummy, vmId, vmInfo));
                newClientBindComposer.doAfterCompose(dummy);
            } catch (Exception e) {
                throw UiException.Aide.wrap(e);
            }
            final Object viewModel = newClientBindComposer.getViewModel();
            JavaScriptValue vmObject = null;
            try {
                // When the composer acts as its own view model, an empty object "{}" is sent
                // instead of serializing the composer.
                vmObject = new JavaScriptValue(viewModel instanceof ClientBindComposer ? "{}" : newClientBindComposer.writeValueAsString(viewModel));
            } catch (JsonProcessingException e) {
                throw UiException.Aide.wrap(e);
            }
            Map<String, Object> newViewModelProps = new HashMap<>();
            // The VM map is keyed by the VM id the new composer stored on its view.
            newViewModelProps.put("vm", Maps.of(new Object[]{newClientBindComposer.view.getAttribute("$VM_ID$"), vmObject}));
            String vname = (String) dummy.getAttribute("$VMSG_ID$");
            newViewModelProps.put("uuid", dummy.getUuid());
            if (vname != null) {
                newViewModelProps.put("vmsg", vname);
            }
            Clients.sendClientCommand(this.view, command, newViewModelProps);
        } finally {
            if (execArgs != null) {
                Executions.getCurrent().popArg();
            }
        }
        // Returns true whenever no exception escapes.
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new CreateViewModelCommand(composer).process(command, data);
    }
}
