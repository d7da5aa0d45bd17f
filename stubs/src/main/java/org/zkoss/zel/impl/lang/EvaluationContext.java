/* Stand-in for the host framework's EvaluationContext: a plain replacement written from its callers. */
package org.zkoss.zel.impl.lang;

import jakarta.el.ELContext;
import jakarta.el.FunctionMapper;
import jakarta.el.VariableMapper;

/** The context a parsed node is evaluated in: Tomcat's EvaluationContext over an ELContext. */
public class EvaluationContext {
	private final org.apache.el.lang.EvaluationContext _ctx;

	public EvaluationContext(ELContext elContext, FunctionMapper fnMapper, VariableMapper varMapper) {
		_ctx = new org.apache.el.lang.EvaluationContext(elContext, fnMapper, varMapper);
	}

	/** Tomcat's context, which the parsed nodes evaluate with. */
	public org.apache.el.lang.EvaluationContext getTomcatContext() {
		return _ctx;
	}
}
