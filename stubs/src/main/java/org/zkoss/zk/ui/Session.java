/* Stand-in for the host framework's Session: a plain replacement written from its callers. */
package org.zkoss.zk.ui;

/** A user's session (only its type is used). */
public interface Session {
}
