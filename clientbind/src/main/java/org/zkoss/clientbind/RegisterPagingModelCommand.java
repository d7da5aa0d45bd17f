/*
 * Handles a client command that links a Paging component's model-paging listener to a pageable
 * list or tree model found in the composer's caches. The static entry point builds a one-off
 * instance bound to the composer's view. The attribute set on the view is cleared in a finally
 * block, even if a cast or lookup throws.
 */
package org.zkoss.clientbind;

import java.util.Iterator;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.PageableModel;
import org.zkoss.zul.Paging;
import org.zkoss.zul.event.PagingListener;

public class RegisterPagingModelCommand {

	private ClientBindComposer composer;
	private Component view;
	
	private RegisterPagingModelCommand(ClientBindComposer composer) {
		this.composer = composer;
		this.view = composer.view;
	}
	
	private boolean process(String command, Map<String, Object> data) {
		try {
			view.setAttribute("$DISABLE_CLIENT_UPDATE$", true);
			Map<String, Object> args = (Map) data.get("args");
			String modelUid = (String) args.get("model");
			String type = (String) args.get("type");
			Object cachedModel = composer.getCachedBeanById(modelUid);
			PageableModel model = null;
			// Any type other than "list" or "tree" leaves model null, so nothing is registered.
			if ("list".equals(type))
				model = (PageableModel) composer.modelToListModel.get(cachedModel);
			else if ("tree".equals(type))
				model = (PageableModel) composer.modelToTreeModel.get(cachedModel);
			
			Paging paginal = (Paging) view.getDesktop().getComponentByUuidIfAny((String) args.get("paginal"));
			
			if (model != null && paginal != null) {
				Iterator<EventListener<? extends Event>> evtListeners = paginal.getEventListeners("onPaging").iterator();
				while (evtListeners.hasNext()) {
					EventListener<? extends Event> eventListener = evtListeners.next();
					// Only the first matching listener is added and synced; the method then
					// returns.
					if (eventListener instanceof ListModelPagingListener || eventListener instanceof TreeModelPagingListener) {
						model.addPagingEventListener((PagingListener) eventListener);
						// sync the model with the paging component's current state
						model.setActivePage(paginal.getActivePage());
						model.setPageSize(paginal.getPageSize());
						return true;
					}
						
				}
			}
			// Reached when the model, paging component or matching listener is absent, yet the
			// result is still true.
			return true;
		} finally {
			view.removeAttribute("$DISABLE_CLIENT_UPDATE$");
		}
	}

	public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
		return new RegisterPagingModelCommand(composer).process(command, data);
	}

}
