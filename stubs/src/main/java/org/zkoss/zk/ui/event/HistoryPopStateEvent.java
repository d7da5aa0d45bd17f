/* Stand-in for the host framework's HistoryPopStateEvent: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

/** Sent to a page when the browser goes back or forward in its history. */
public class HistoryPopStateEvent extends Event {
	private final Object _state;
	private final String _url;

	public HistoryPopStateEvent(String name, Object state, String url) {
		super(name, null, state);
		_state = state;
		_url = url;
	}

	public Object getState() {
		return _state;
	}

	public String getUrl() {
		return _url;
	}
}
