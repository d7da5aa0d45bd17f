/*
 * Keeps the client view model in step with a paged tree. On a paging event it syncs page size and
 * active page between the event and the paginal or tree model. It then serializes the whole tree
 * model through the composer and queues an "update@vm" call on the composer's view for the
 * property named by expr. Unlike the list listener, it sends the full model with no slice and no
 * selection. equals and hashCode cover all four fields.
 */
package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Objects;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.event.PagingEvent;
import org.zkoss.zul.event.PagingListener;
import org.zkoss.zul.ext.Pageable;
import org.zkoss.zul.ext.Paginal;

class TreeModelPagingListener implements PagingListener {
	private ClientBindComposer composer;
	private TreeModel treeModel;
	private String expr;
	private Paginal paginal;

	TreeModelPagingListener(ClientBindComposer composer, TreeModel treeModel, String expr, Paginal paginal) {
		this.composer = composer;
		this.treeModel = treeModel;
		this.expr = expr;
		this.paginal = paginal;
	}

	@Override
	public void onEvent(Event event) throws JsonProcessingException {
		if (composer.view.hasAttribute("$DISABLE_CLIENT_UPDATE$")) {
			return; // suppress update to client
		}
		if (event instanceof PagingEvent) {
			PagingEvent pe = (PagingEvent) event;
			int pgsz = pe.getPageable().getPageSize();
			int actpg = pe.getActivePage();
			// An "internalModelEvent" copies a positive size and a non-negative page into the
			// paginal; other paging events move the model's active page if it is Pageable.
			if ("internalModelEvent".equals(pe.getName())) {
				if (pgsz > 0) {
					paginal.setPageSize(pgsz);
				}
				if (actpg >= 0) {
					paginal.setActivePage(actpg);
				}
			} else {
				if (treeModel instanceof Pageable) {
					((Pageable) treeModel).setActivePage(actpg);
				}
			}
			// With "$VM_ID$" "vm1", expr "vm1.tree" becomes "tree"; other expressions are used as
			// is.
			String vmExprPrefix = composer.view.getAttribute("$VM_ID$") + ".";
			String prop = expr;
			if (prop.startsWith(vmExprPrefix)) {
				prop = prop.substring(vmExprPrefix.length());
			}
			JavaScriptValue updatedTreeModel = new JavaScriptValue(
					"{" + prop + ":" + composer.writeValueAsString(treeModel) + "}");
			// Keyed by the property name, this response replaces one queued earlier in the same
			// execution under that name.
			Clients.response(prop, new AuInvoke(composer.view, "update@vm", prop, updatedTreeModel));
		}
	}

	public Object willClone(Component comp) {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TreeModelPagingListener that = (TreeModelPagingListener) o;
		return Objects.equals(composer, that.composer) && Objects.equals(treeModel, that.treeModel)
				&& Objects.equals(expr, that.expr) && Objects.equals(paginal, that.paginal);
	}

	@Override
	public int hashCode() {
		return Objects.hash(composer, treeModel, expr, paginal);
	}
}
