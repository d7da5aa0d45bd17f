/* Stand-in for the host framework's ExpressionBuilder: a plain replacement written from its callers. */
package org.zkoss.zel.impl.lang;

import org.zkoss.zel.impl.parser.Node;

public class ExpressionBuilder {
	/**
	 * Parses an expression such as {@code ${vm.items}} with Tomcat's parser. The node returned is the value node
	 * itself (the parser drops its composite and {@code ${}} wrappers), so for {@code ${vm.items}} its first child
	 * is the identifier {@code vm}.
	 */
	public static Node createNode(String expr) {
		org.apache.el.parser.Node node = org.apache.el.lang.ExpressionBuilder.createNode(expr);
		while ((node instanceof org.apache.el.parser.AstCompositeExpression
				|| node instanceof org.apache.el.parser.AstDynamicExpression
				|| node instanceof org.apache.el.parser.AstDeferredExpression) && node.jjtGetNumChildren() == 1)
			node = node.jjtGetChild(0);
		return new Node(node);
	}
}
