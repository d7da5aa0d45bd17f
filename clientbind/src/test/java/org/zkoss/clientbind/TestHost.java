package org.zkoss.clientbind;

import java.io.File;

import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.impl.UiEngine;

/** A page of src/test/resources/web loaded by the stand-in host, served as the client would. */
class TestHost {
    final UiEngine engine = new UiEngine(new File("src/test/resources/web"));
    final Page page;

    TestHost(String zul) {
        page = engine.createPage("/" + zul);
    }

    Component root() {
        return page.getRoots().iterator().next();
    }

    Component find(String id) {
        for (Component root : page.getRoots()) {
            Component found = Components.findById(root, id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no component " + id);
    }

    ClientBindComposer<?> composer(Component comp) {
        return (ClientBindComposer<?>) Components.getComposer(comp);
    }

    @SuppressWarnings("unchecked")
    <T> T vm() {
        return (T) composer(root()).getViewModel();
    }

    String redraw(Component comp) {
        return engine.redraw(comp);
    }

    /** Sends a request to the target; returns the responses as the example prints them. */
    String send(Component target, String cmd, String data) {
        return JSONValue.toJSONString(engine.service(
                "{\"uuid\":\"" + target.getUuid() + "\",\"cmd\":\"" + cmd + "\",\"data\":" + data + "}"));
    }

    /** Sends one of the composer's commands (e.g. $ubc$, or a view model command) with its args to the root. */
    String command(String cmd, String args) {
        return send(root(), "onBindCommand$" + cmd, "{\"cmd\":\"" + cmd + "\",\"args\":" + args + "}");
    }
}
