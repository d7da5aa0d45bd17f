/*
 * Renders a page named by a client-supplied URI into markup and sends it back to the client as a
 * command on the composer's view. processCommand builds a one-off instance for the composer, and
 * process does all the work. process turns the URI's query string and the optional vargs into
 * creation arguments, parses the page definition, and creates the components on a temporary page.
 * It then has the composer walk the bindings of the first root and redraws that root into a
 * string. While the components are created, vargs are also pushed as execution arguments and set
 * as execution attributes.
 */
package org.zkoss.clientbind;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.SystemException;
import org.zkoss.util.Maps;
import org.zkoss.zk.fn.ZkFns;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.impl.VolatilePage;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.PageDefinitions;
import org.zkoss.zk.ui.metainfo.Parser;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.PageCtrl;
import org.zkoss.zk.ui.util.Clients;

public class IncludeTemplateCommand {
    private ClientBindComposer composer;
    private Component view;

    private IncludeTemplateCommand(ClientBindComposer composer) {
        this.composer = composer;
        this.view = composer.view;
    }

    @SuppressWarnings("unchecked")
    private boolean process(String command, Map<String, Object> data) {
        // data must hold an "args" map with a String "uri"; "vargs" may be absent.
        Map<String, Object> args = (Map<String, Object>) data.get("args");
        String uri = (String) args.get("uri");
        Map<String, Object> vargs = (Map<String, Object>) args.get("vargs");
        // The query string is split off, so "/a.zul?x=1&y=2" leaves uri "/a.zul" and queryString
        // "x=1&y=2".
        int queryStart = uri.indexOf('?');
        String queryString = null;
        if (queryStart >= 0) {
            queryString = uri.substring(queryStart + 1);
            uri = uri.substring(0, queryStart);
        }
        Map<String, Object> map = Maps.parse(null, queryString, '&', '=', false);
        if (vargs != null) {
            // vargs are put after the parsed query parameters, so a varg replaces a query
            // parameter of the same name.
            map.putAll(vargs);
        }
        final Execution exec = Executions.getCurrent();
        WebApp wapp = exec.getDesktop().getWebApp();
        uri = ZkFns.toAbsoluteURI(uri, false);
        PageDefinition pageDefinition = null;
        try {
            // Any parse failure is rethrown as an unchecked SystemException.
            pageDefinition = new Parser(wapp, PageDefinitions.getLocator(wapp, uri))
                    .parse(wapp.getResource(uri), uri);
        } catch (Exception e) {
            throw SystemException.Aide.wrap(e);
        }
        // The page only serves as the parent for the created components; its own redraw writes
        // nothing.
        final Page fakePage = new VolatilePage(pageDefinition) {
            @Override
            public void redraw(Writer out) throws IOException {
                // the temporary page itself renders nothing
            }
        };
        ((PageCtrl) fakePage).preInit();
        pageDefinition.preInit(fakePage);
        try {
            if (vargs != null) {
                // The argument pushed here is popped in the finally block, so a failed creation
                // does not leave it on the execution.
                exec.pushArg(vargs);
                vargs.forEach(exec::setAttribute);
            }
            pageDefinition.init(fakePage, false);
            Component[] components = Executions.getCurrent().createComponents(uri, fakePage, null, map);
            StringWriter bufout = new StringWriter();
            // Only the first root is traversed and rendered; any further roots are ignored.
            composer.traverseComponentBindings(components[0]);
            ((ComponentCtrl) components[0]).redraw(bufout);
            Clients.sendClientCommand(view, command, new JavaScriptValue(bufout.toString()));
        } catch (IOException e) {
            throw UiException.Aide.wrap(e);
        } finally {
            if (vargs != null) {
                exec.popArg();
            }
        }
        return true;
    }

    public static boolean processCommand(ClientBindComposer composer, String command, Map<String, Object> data) {
        return new IncludeTemplateCommand(composer).process(command, data);
    }
}
