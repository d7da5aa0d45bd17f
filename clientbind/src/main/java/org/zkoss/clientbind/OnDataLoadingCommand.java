/*
 * Answers a client request for a window of rows from a cached model. The model is found by the id
 * in the request, the requested limit is recorded in the composer, and the partial data from
 * offset is fetched and serialized. The result goes back as one JSON object carrying the model id,
 * any group info, the selection state and the rows. processCommand builds a one-off instance for
 * the composer; an unknown id sends nothing.
 */
package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.Strings;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.impl.GroupsListModel;

public class OnDataLoadingCommand {
    private ClientBindComposer composer;
    private Component view;

    private OnDataLoadingCommand(ClientBindComposer composer) {
        this.composer = composer;
        this.view = composer.view;
    }

    private boolean process(String command, Map<String, Object> data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        // args must hold a String "model", Integer "offset" and "limit", and may hold a Boolean
        // "checkSelectAll".
        String modelUid = (String) args.get("model");
        Object model = composer.getCachedBeanById(modelUid);
        if (model != null) {
            int offset = (Integer) args.get("offset");
            int limit = (Integer) args.get("limit");
            Boolean checkSelectAll = (Boolean) args.get("checkSelectAll");
            // The limit is recorded under the model before getPartialFromModel runs, which is
            // passed only the offset.
            composer.modelRodSizeMap.put(model, limit);
            Object loadingModel = composer.getPartialFromModel(model, offset);
            try {
                Executions.getCurrent().setAttribute("$IGNORE_FIRST_LIST_ID$", true);
                String objectString = composer.writeValueAsString(loadingModel);
                // For uid "m1", serialized data "{"a":1}" becomes "{"$id$":"m1","a":1}".
                objectString = "{\"$id$\":\"" + modelUid + "\"," + objectString.substring(1);
                ListModel<?> listModel = (ListModel<?>) composer.modelToListModel.get(model);
                String groupInfoValueString = null;
                if (listModel instanceof GroupsListModel) {
                    // The range is inclusive: offset 40 and limit 20 cover rows 40 to 59.
                    groupInfoValueString = ClientBindComposer.getGroupsInfoValueStringFromModel(
                            (GroupsListModel<?, ?, ?>) listModel, offset, offset + limit - 1, false);
                    if (!Strings.isEmpty(groupInfoValueString)) {
                        objectString = "{" + groupInfoValueString + objectString.substring(1);
                    }
                }

                if (listModel instanceof Selectable) {
                    Selectable<?> selectable = (Selectable<?>) listModel;
                    String selectionValString = "{\"$sel$\":";
                    // The select-all marker is sent only when the client asked for the check and
                    // the model reports select-all; otherwise the full selection is serialized.
                    if (checkSelectAll != null && checkSelectAll && selectable.getSelectionControl().isSelectAll()) {
                        selectionValString += "['$SELECT_ALL$']";
                    } else {
                        selectionValString += composer.writeValueAsString(selectable.getSelection());
                    }
                    // The selection goes in front of the rest, so the object reads $sel$, then any
                    // group info, then $id$ and the rows.
                    objectString = selectionValString + "," + objectString.substring(1);
                }
                Clients.sendClientCommand(view, command, new JavaScriptValue(objectString));
            } catch (JsonProcessingException e) {
                ClientBindComposer.log.error("Unable to write ListModel, " + e.getMessage());
                // The failure is logged before it is rethrown.
                throw UiException.Aide.wrap(e); // the request fails, as the other commands do
            }
        }
        // Returns true even when no cached model matches the id.
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return (new OnDataLoadingCommand(composer)).process(command, data);
    }
}
