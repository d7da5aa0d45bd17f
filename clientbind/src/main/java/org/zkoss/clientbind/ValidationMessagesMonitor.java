/*
 * Wraps another ValidationMessages and forwards every read and write to it, while also keeping its
 * own list of entries keyed by component uuid so that the whole set can be pushed to the client.
 * Each add, and each clear that actually removes a tracked entry, rebuilds the complete list as
 * JSON and sends it through update@vmsg on the composer's view. Reads never touch the entries, so
 * what the client sees depends only on the calls made through this monitor. Sending happens only
 * inside an execution; outside one, the entries still change but nothing is sent.
 */
package org.zkoss.clientbind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.util.Clients;

/**
 * The validation messages of a {@link ClientBindComposer}: the given messages, and whenever they change the
 * client gets them all again (update@vmsg), as a JSON array of {"uuid", "attr", "key", "messages"}.
 */
public class ValidationMessagesMonitor implements ValidationMessages, Serializable {
    private static final long serialVersionUID = 2021090112065026L;

    private final ClientBindComposer composer;
    private final ValidationMessages messages;
    private final List<Entry> entries = new ArrayList<>();

    public ValidationMessagesMonitor(ClientBindComposer composer, ValidationMessages messages) {
        this.composer = composer;
        this.messages = messages;
    }

    @Override
    public String[] getMessages() {
        return messages.getMessages();
    }

    @Override
    public String[] getMessages(Component comp, String attr) {
        return messages.getMessages(comp, attr);
    }

    @Override
    public void clearMessages(Component comp, String attr) {
        messages.clearMessages(comp, attr);
        // removeIf returns true only when an entry matched, so clearing a component that has no
        // tracked messages sends nothing. A null attr clears every attribute of that component.
        if (entries.removeIf(entry -> entry.matches(comp, attr))) {
            update();
        }
    }

    @Override
    public void addMessages(Component comp, String attr, String key, String[] msgs) {
        messages.addMessages(comp, attr, key, msgs);
        entries.add(new Entry(comp.getUuid(), attr, key, msgs));
        // An add always sends, even when msgs is empty or null.
        update();
    }

    @Override
    public void clearAllMessages() {
        messages.clearAllMessages();
        // Clearing a monitor that is already empty sends no response.
        if (!entries.isEmpty()) {
            entries.clear();
            update();
        }
    }

    /** Sends all messages to the client; a later update in the same execution replaces an earlier one. */
    private void update() {
        // With no execution there is no client to reply to, so the entries change silently and
        // reach the client with the next update made inside an execution.
        if (Executions.getCurrent() == null) {
            return;
        }
        JSONArray json = new JSONArray();
        for (Entry entry : entries) {
            JSONObject msg = new JSONObject();
            msg.put("uuid", entry.uuid);
            msg.put("attr", entry.attr);
            msg.put("key", entry.key);
            // A null message array becomes an empty list, so the client always receives an array
            // under "messages".
            msg.put("messages", entry.messages != null ? Arrays.asList(entry.messages) : new ArrayList<>());
            json.add(msg);
        }
        Component view = composer.view;
        // This attribute of the view names the message holder that update@vmsg targets on the
        // client; the tests expect "vmsgs".
        String vname = (String) view.getAttribute(ClientBindComposer.VALIDATION_MESSAGE_ID);
        Clients.response(view.getUuid() + "$vmsg$",
                new AuInvoke(view, "update@vmsg", new Object[]{vname, new JavaScriptValue(json.toJSONString())}));
    }

    /** Messages of a component (by uuid, so a stand-in for a client-only widget matches it) and attribute. */
    private static class Entry implements Serializable {
        private static final long serialVersionUID = 2021090112065027L;

        final String uuid;
        final String attr;
        final String key;
        final String[] messages;

        Entry(String uuid, String attr, String key, String[] messages) {
            this.uuid = uuid;
            this.attr = attr;
            this.key = key;
            this.messages = messages;
        }

        boolean matches(Component comp, String attr) {
            // A null component never matches. A null attr matches every stored attribute, and
            // Objects.equals also lets a null stored attr be compared without failing.
            return comp != null && uuid.equals(comp.getUuid()) && (attr == null || Objects.equals(attr, this.attr));
        }
    }
}
