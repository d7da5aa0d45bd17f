/* Stand-in for the host framework's UploadEvent: a plain replacement written from its callers. */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

/** Carries what the client uploaded (here: the request's data). */
public class UploadEvent extends Event {
	public UploadEvent(String name, Component target, Object data) {
		super(name, target, data);
	}

	public static UploadEvent getUploadEvent(String name, Component comp, AuRequest request) {
		return new UploadEvent(name, comp, request.getData());
	}
}
