/* Stand-in for the host framework's ComposerExt: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.metainfo.ComponentInfo;

/** The other steps of a composer: before the component is created, before its children, on error and at the end. */
public interface ComposerExt<T extends Component> {
	ComponentInfo doBeforeCompose(Page page, Component parent, ComponentInfo compInfo) throws Exception;

	void doBeforeComposeChildren(T comp) throws Exception;

	boolean doCatch(Throwable ex) throws Exception;

	void doFinally() throws Exception;
}
