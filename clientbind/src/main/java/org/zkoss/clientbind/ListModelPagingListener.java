/*
 * Sends the current page of a list model, with its selection and group info, to the client view
 * model each time a paging event reaches this listener. It looks up the list model that the
 * composer keeps for the component's model, and syncs page size and active page between the event
 * and the paginal or model. It then slices out the page and serializes it through the composer.
 * Finally it queues "update@vm" calls on the composer's view for the property named by expr.
 * equals and hashCode cover all four fields, so listeners built from the same values are equal and
 * derive the same response keys.
 */
package org.zkoss.clientbind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.Strings;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelMap;
import org.zkoss.zul.event.PagingEvent;
import org.zkoss.zul.event.PagingListener;
import org.zkoss.zul.ext.Pageable;
import org.zkoss.zul.ext.Paginal;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.impl.GroupsListModel;

class ListModelPagingListener implements PagingListener {
	private ClientBindComposer composer;
	private Component component;
	private String expr;
	private Paginal paginal;

	ListModelPagingListener(ClientBindComposer composer, Component component, String expr, Paginal paginal) {
		this.composer = composer;
		this.component = component;
		this.expr = expr;
		this.paginal = paginal;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ListModelPagingListener that = (ListModelPagingListener) o;
		return Objects.equals(composer, that.composer) && Objects.equals(component, that.component)
				&& Objects.equals(expr, that.expr) && Objects.equals(paginal, that.paginal);
	}

	@Override
	public int hashCode() {
		return Objects.hash(composer, component, expr, paginal);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onEvent(Event event) throws Exception {
		// Any "$DISABLE_CLIENT_UPDATE$" attribute on the view turns every event into a no-op.
		if (composer.view.hasAttribute("$DISABLE_CLIENT_UPDATE$")) {
			return; // suppress update to client
		}
		ListModel<?> listModel = (ListModel<?>) composer.modelToListModel
				.get(composer.getModelFromComponent(component));
		if (event instanceof PagingEvent) {
			PagingEvent pagingEvent = (PagingEvent) event;
			int pgsz = pagingEvent.getPageable().getPageSize();
			int actpg = pagingEvent.getActivePage();
			// An "internalModelEvent" copies its values into the paginal, skipping a non-positive
			// size or a negative page; any other paging event moves the model's active page if it
			// is Pageable.
			if ("internalModelEvent".equals(pagingEvent.getName())) {
				if (pgsz > 0) {
					paginal.setPageSize(pgsz);
				}
				if (actpg >= 0) {
					paginal.setActivePage(actpg);
				}
			} else {
				if (listModel instanceof Pageable) {
					((Pageable) listModel).setActivePage(actpg);
				}
			}
			// With page size 10, active page 2 and 25 rows, startIndex is 20 and endIndex is
			// min(30, 25) - 1 = 24, so rows 20 to 24 are sent.
			int startIndex = paginal.getPageSize() * actpg;
			int endIndex = Math.min(startIndex + paginal.getPageSize(), listModel.getSize()) - 1;
			Object elements;
			Object selections;
			boolean selectable = listModel instanceof Selectable;
			// A ListModelMap yields Map.Entry rows, sent as a key-to-value map with selection
			// tested per entry; other models are sent as a list, with selection only when the
			// model is Selectable.
			if (listModel instanceof ListModelMap) {
				elements = new HashMap<>();
				selections = new HashMap<>();
				Map<Object, Object> elementsMap = (HashMap<Object, Object>) elements;
				Map<Object, Object> selectionsMap = (HashMap<Object, Object>) selections;
				for (int i = startIndex; i <= endIndex; i++) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) listModel.getElementAt(i);
					Object key = entry.getKey();
					Object value = entry.getValue();
					elementsMap.put(key, value);
					if (((ListModelMap<?, ?>) listModel).isSelected(entry)) {
						selectionsMap.put(key, value);
					}
				}
			} else {
				elements = new ArrayList<>();
				selections = new ArrayList<>();
				List<Object> elementsList = (ArrayList<Object>) elements;
				List<Object> selectionsList = (ArrayList<Object>) selections;
				for (int i = startIndex; i <= endIndex; i++) {
					Object element = listModel.getElementAt(i);
					elementsList.add(element);
					if (selectable && ((Selectable<Object>) listModel).isSelected(element)) {
						selectionsList.add(element);
					}
				}
			}
			String groupInfoValueString = null;
			// Group info covers the same inclusive row range as the slice.
			if (listModel instanceof GroupsListModel) {
				groupInfoValueString = ClientBindComposer.getGroupsInfoValueStringFromModel(
						(GroupsListModel<?, ?, ?>) listModel, startIndex, endIndex, true);
			}
			// With "$VM_ID$" "vm1", expr "vm1.items" becomes prop "items"; an expression without
			// that prefix is used as is.
			String vmExprPrefix = composer.view.getAttribute("$VM_ID$") + ".";
			String prop = expr;
			if (prop.startsWith(vmExprPrefix)) {
				prop = prop.substring(vmExprPrefix.length());
			}
			Executions.getCurrent().setAttribute("$IGNORE_FIRST_LIST_ID$", true);
			String result = composer.writeValueAsString(elements);
			if (!Strings.isEmpty(groupInfoValueString)) {
				// The leading '{' of the serialized rows is replaced by '{' plus the group info
				// text, with no separator added here.
				result = "{" + groupInfoValueString + result.substring(1);
			}
			JavaScriptValue updatedListModel = new JavaScriptValue("{" + prop + ":" + result + "}");
			// Clients.response replaces an earlier response queued under the same key, so each
			// listener sends at most one list update and one selection update per execution.
			String resKey = String.valueOf(hashCode());
			Clients.response(resKey + "$lc", new AuInvoke(composer.view, "update@vm", prop, updatedListModel));
			if (selectable) {
				String selectionStrValue = "{\"$sel$\":";
				// Under select-all, the marker ['$SELECT_ALL$'] is sent instead of the selected
				// items.
				if (((Selectable<?>) listModel).getSelectionControl().isSelectAll()) {
					selectionStrValue += "['$SELECT_ALL$']}";
				} else {
					selectionStrValue += composer.writeValueAsString(selections) + "}";
				}
				JavaScriptValue updatedSelection = new JavaScriptValue("{" + prop + ": " + selectionStrValue + "}");
				Clients.response(resKey + "$sel",
						new AuInvoke(composer.view, "update@vm", prop, updatedSelection));
			}
		}
	}

	public Object willClone(Component comp) {
		return null;
	}
}
