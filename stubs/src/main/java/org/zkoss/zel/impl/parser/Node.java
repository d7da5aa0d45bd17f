/* Stand-in for the host framework's Node: a plain replacement written from its callers. */
package org.zkoss.zel.impl.parser;

import org.zkoss.zel.PropertyNotFoundException;
import org.zkoss.zel.impl.lang.EvaluationContext;

/** A node of a parsed expression (over Tomcat's parser node). */
public class Node {
	private final org.apache.el.parser.Node _node;

	public Node(org.apache.el.parser.Node node) {
		_node = node;
	}

	public int jjtGetNumChildren() {
		return _node.jjtGetNumChildren();
	}

	public Node jjtGetChild(int i) {
		return new Node(_node.jjtGetChild(i));
	}

	/** The value of this node; a name or property that cannot be resolved raises PropertyNotFoundException. */
	public Object getValue(EvaluationContext ctx) {
		try {
			return _node.getValue(ctx.getTomcatContext());
		} catch (jakarta.el.PropertyNotFoundException e) {
			throw new PropertyNotFoundException(e.getMessage(), e);
		}
	}
}
