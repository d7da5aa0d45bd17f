package org.zkoss.clientbind.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.impl.UiEngine;

/**
 * Starts a page with the client-binding add-on on the stand-in host: prints the rendering of each root component,
 * then serves AU requests read from standard input, one JSON object a line:
 * {@code {"uuid": "<target uuid>", "cmd": "<command>", "data": {...}}}, printing the responses of each.
 * <p>
 * Arguments: the page (its folder is the web app's root), then folders or jars with more classes (view models).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        File page = new File(args.length > 0 ? args[0] : "example/src/main/webapp/index.zul").getAbsoluteFile();
        List<URL> urls = new ArrayList<>();
        for (String path : Arrays.asList(args).subList(Math.min(1, args.length), args.length)) {
            urls.add(new File(path).toURI().toURL());
        }
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader()));

        UiEngine engine = new UiEngine(page.getParentFile());
        Page created = engine.createPage("/" + page.getName());
        for (Component root : created.getRoots()) {
            System.out.println(engine.redraw(root));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(JSONValue.toJSONString(engine.service(line)));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}
