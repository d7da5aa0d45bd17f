/* Stand-in for the host framework's BindEvaluatorXUtil: a plain replacement written from its callers. */
package org.zkoss.bind.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.el.FunctionMapper;

import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.ui.Component;

public class BindEvaluatorXUtil {
	public static BindEvaluatorX createEvaluator(FunctionMapper mapper) {
		return new BindEvaluatorXImpl(mapper);
	}

	/** Evaluates a binding expression (e.g. {@code 'vm'} or {@code vm.x}) against comp, coerced to expectedType. */
	public static Object eval(BindEvaluatorX evalx, Component comp, String expr, Class<?> expectedType) {
		return evalx.getValue(null, comp, evalx.parseExpressionX(null, expr, expectedType));
	}

	/**
	 * Parses annotation arguments: each becomes its parsed ExpressionX (a list of them when it has several values),
	 * evaluated when a method parameter takes it.
	 */
	public static Map<String, Object> parseArgs(BindEvaluatorX evalx, Map<String, String[]> args) {
		Map<String, Object> parsed = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> me : args.entrySet()) {
			String[] values = me.getValue();
			if (values == null || values.length == 0) {
				parsed.put(me.getKey(), null);
			} else if (values.length == 1) {
				parsed.put(me.getKey(), evalx.parseExpressionX(null, values[0], Object.class));
			} else {
				List<ExpressionX> exprs = new ArrayList<>();
				for (String value : values)
					exprs.add(evalx.parseExpressionX(null, value, Object.class));
				parsed.put(me.getKey(), exprs);
			}
		}
		return parsed;
	}
}
