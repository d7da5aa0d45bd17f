package org.zkoss.clientbind;

import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Page;

/**
 * Stands for a widget that lives only on the client: it has the widget's uuid and the desktop and page of the
 * view, but it is never attached. Expressions evaluated against it still see the view's variables, since the
 * composer's evaluator falls back to the view.
 */
public class DummyComponent extends AbstractComponent {
    private final Component view;
    private final String uuid;

    public DummyComponent(Component view, String uuid) {
        this.view = view;
        this.uuid = uuid;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public Desktop getDesktop() {
        return view.getDesktop();
    }

    @Override
    public Page getPage() {
        return view.getPage();
    }
}
