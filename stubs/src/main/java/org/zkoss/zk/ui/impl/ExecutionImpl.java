/* Stand-in for the host framework's ExecutionImpl: a plain replacement written from its callers. */
package org.zkoss.zk.ui.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.PageDefinitions;
import org.zkoss.zk.ui.sys.ExecutionCtrl;

/** An execution of the stand-in host. */
public class ExecutionImpl implements Execution, ExecutionCtrl {
	private final DesktopImpl _desktop;
	private final Map<String, Object> _attrs = new LinkedHashMap<>();
	private final Deque<Map<?, ?>> _args = new ArrayDeque<>();
	private final LinkedHashMap<Object, AuResponse> _responses = new LinkedHashMap<>();
	private final LinkedList<Event> _events = new LinkedList<>();
	private Page _curpage;

	public ExecutionImpl(DesktopImpl desktop) {
		_desktop = desktop;
	}

	public Desktop getDesktop() {
		return _desktop;
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public Object removeAttribute(String name) {
		return _attrs.remove(name);
	}

	public Map<?, ?> getArg() {
		return _args.isEmpty() ? Collections.emptyMap() : _args.peek();
	}

	public void pushArg(Map<?, ?> arg) {
		_args.push(arg != null ? arg : Collections.emptyMap());
	}

	public void popArg() {
		_args.pop();
	}

	public Component[] createComponents(String uri, Page page, Component parent, Map<?, ?> arg) {
		PageDefinition def = getPageDefinition(uri);
		return UiEngine.createComponents(def, page != null ? page : parent.getPage(), parent, arg);
	}

	/**
	 * Maps a ~./ path to /zkres/ and returns every other uri as given; unlike this stub, the host
	 * framework's encodeURL prepends the web app's context path to a uri that starts with /.
	 */
	public String encodeURL(String uri) {
		return uri.startsWith("~./") ? "/zkres/" + uri.substring(3) : uri;
	}

	public PageDefinition getPageDefinition(String uri) {
		return PageDefinitions.getPageDefinition(_desktop.getWebApp(), uri);
	}

	public Page getCurrentPage() {
		if (_curpage == null)
			for (Page page : _desktop.getPages())
				return page;
		return _curpage;
	}

	public void setCurrentPage(Page page) {
		_curpage = page;
	}

	public void addResponse(String key, AuResponse response) {
		if (key == null) {
			_responses.put(new Object(), response);
		} else {
			_responses.remove(key);
			_responses.put(key, response);
		}
	}

	public List<AuResponse> getResponses() {
		return new ArrayList<>(_responses.values());
	}

	public void postEvent(Event event) {
		_events.add(event);
	}

	public Event nextEvent() {
		return _events.poll();
	}
}
