/* Stand-in for the host framework's WebApp implementation: a plain replacement written from its callers. */
package org.zkoss.zk.ui.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.WebApp;

/** A web app whose pages are the files of a folder. */
public class WebAppImpl implements WebApp {
	private final File _root;
	private final Map<String, Object> _attrs = new LinkedHashMap<>();

	public WebAppImpl(File root) {
		_root = root;
	}

	public URL getResource(String path) {
		File file = new File(_root, path.startsWith("/") ? path.substring(1) : path);
		try {
			return file.isFile() ? file.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public String toString() {
		return "[WebApp " + _root + "]";
	}
}
