package org.zkoss.clientbind;

import java.io.Serializable;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.impl.BindEvaluatorXImpl;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.ui.Component;

/**
 * The evaluator of a {@link ClientBindComposer}: the given evaluator, except that a name the component's own
 * variables do not resolve is looked up on the view. So an expression evaluated against a component outside the
 * view's tree (a stand-in for a client-only widget, a component on a temporary page) still sees the view model,
 * the binder and the view's other variables.
 */
public class ClientBinderResolver implements BindEvaluatorX, Serializable {
    private static final long serialVersionUID = 2021090112065025L;

    private final Component view;
    private final BindEvaluatorX evalx;

    public ClientBinderResolver(Component view, BindEvaluatorX evalx) {
        this.view = view;
        this.evalx = evalx;
    }

    @Override
    public ExpressionX parseExpressionX(BindContext ctx, String expression, Class<?> expectedType) {
        return evalx.parseExpressionX(ctx, expression, expectedType);
    }

    @Override
    public Object getValue(BindContext ctx, Component comp, ExpressionX expression) {
        if (evalx instanceof BindEvaluatorXImpl) {
            return ((BindEvaluatorXImpl) evalx).getValue(ctx, comp, expression, this::resolveOnView);
        }
        return evalx.getValue(ctx, comp, expression);
    }

    @Override
    public void setValue(BindContext ctx, Component comp, ExpressionX expression, Object value) {
        if (evalx instanceof BindEvaluatorXImpl) {
            ((BindEvaluatorXImpl) evalx).setValue(ctx, comp, expression, value, this::resolveOnView);
        } else {
            evalx.setValue(ctx, comp, expression, value);
        }
    }

    private Object resolveOnView(String name) {
        return view != null ? view.getAttribute(name, true) : null;
    }
}
