/* Stand-in for the host framework's SerializableEventListener: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

import java.io.Serializable;

public interface SerializableEventListener<T extends Event> extends EventListener<T>, Serializable {
}
