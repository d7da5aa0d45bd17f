/* Stand-in for the host framework's EventListener: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

public interface EventListener<T extends Event> {
	void onEvent(T event) throws Exception;
}
