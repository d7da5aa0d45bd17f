/*
 * Tests the client-binding composer end to end through TestHost: each test loads a page, drives it
 * with JSON requests to the engine, and then checks the view model's fields and the serialized
 * reply. Vm, RenderVm and CmdVm supply the values and commands that the assertions expect, and
 * CmdVm records each call's argument in got, so a test can check what arrived and in what order.
 * Tests that refer to a bean by id redraw the root first, because the ids come from getBeanUid
 * after a rendering. Most checks match substrings of the reply, so its key order and quoting are
 * part of what is tested.
 */
package org.zkoss.clientbind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Validator;
import org.zkoss.bind.annotation.AfterCompose;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.GlobalCommand;
import org.zkoss.bind.annotation.HistoryPopState;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.HistoryPopStateEvent;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.impl.ExecutionImpl;
import org.zkoss.zul.ListModelList;

class ViewModelTest {
    /**
     * bindsPage checks that both lifecycle methods ran: init sets name to Ann and afterCompose
     * sets composed.
     */
    public static class Vm {
        public String name;
        public boolean composed;

        @Init
        public void init() {
            name = "Ann";
        }

        @AfterCompose
        public void afterCompose() {
            composed = true;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The label can change in place: save writes the client's value into the existing instance and
     * rename changes it directly, so the tests check the instance as well as its label.
     */
    public static class Item implements java.io.Serializable {
        private String label;

        public Item(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Each getter yields a different kind of value. The string is rendered plain, the double and
     * the Date as typed objects with _@t, _@n and _@s, and the List and ListModelList with $lc$;
     * the model also gets $is$ and $sel$. getCheck returns null, yet the rendering still carries
     * its expression vm.check.
     */
    public static class RenderVm {
        public String getName() {
            return "Ann";
        }

        public double getPrice() {
            return 2.5;
        }

        /**
         * This is 86400000 ms after the epoch; the test matches that number in _@n and stops at
         * _@s, leaving the formatted text unchecked.
         */
        public Date getDay() {
            return new Date(86400000L);
        }

        public List<Item> getItems() {
            return List.of(new Item("a"));
        }

        public ListModelList<Item> getModel() {
            return new ListModelList<>(List.of(new Item("m")));
        }

        public Validator getCheck() {
            return null;
        }
    }

    @ToServerCommand({"save", "calc", "price", "rename", "click", "ghost"})
    public static class CmdVm implements java.io.Serializable {
        public Item item = new Item("a");
        public double price = 1;
        public ListModelList<String> model = new ListModelList<>(List.of("x"));
        // Calls append here in order, and the tests read it by index, so the order of requests in
        // a test matters.
        public final List<Object> got = new ArrayList<>();

        public Item getItem() {
            return item;
        }

        public double getPrice() {
            return price;
        }

        public ListModelList<String> getModel() {
            return model;
        }

        @Command
        public void save(@BindingParam("item") Item item) {
            got.add(item);
        }

        @Command
        public void calc(@BindingParam("x") Object x) {
            got.add(x);
        }

        @Command
        public void secret() {
            got.add("secret");
        }

        // The notification makes the reply carry an update@vm for price with the new value 3.5 as
        // a typed double.
        @Command
        @NotifyChange("price")
        public void price() {
            price = 3.5;
        }

        // Posts two notifications. The first is for item, which the client knows by id after a
        // redraw. The second is for a fresh Item that was never rendered, and
        // pushesNotifiedChanges expects it to produce no update.
        @Command
        public void rename() {
            item.setLabel("z");
            BindUtils.postNotifyChange(null, null, item, "label");
            BindUtils.postNotifyChange(null, null, new Item("unknown"), "label");
        }

        // Receives the event rebuilt from $cevt$, with its name, the target looked up by uuid, and
        // its data.
        @Command
        public void click(Event evt) {
            got.add(evt);
        }

        // The value of n comes from args, so {"n":7} adds 7. Both the root's and inner's view
        // models receive it.
        @GlobalCommand
        public void refresh(@BindingParam("n") int n) {
            got.add(n);
        }

        @Command
        public void upload(UploadEvent evt) {
            got.add(evt);
        }

        // Records the state of each onHistoryPopState sent to the page, one entry per event.
        @HistoryPopState
        public void pop(HistoryPopStateEvent evt) {
            got.add(evt.getState());
        }
    }

    /**
     * The wildcard allows any command name, and the inherited methods run, so secret runs here
     * although CmdVm refuses it.
     */
    @ToServerCommand("*")
    public static class AnyVm extends CmdVm {
    }

    /**
     * Joins the message of every exception in the cause chain, one per line, so an expected text
     * is found even when outer exceptions wrap it; a null message adds "null".
     */
    private static String messageOf(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (; t != null; t = t.getCause()) {
            sb.append(t.getMessage()).append('\n');
        }
        return sb.toString();
    }

    @Test
    void bindsPage() {
        TestHost host = new TestHost("bind.zul");
        Vm vm = host.vm();
        assertEquals("Ann", vm.name);
        assertTrue(vm.composed);
        String redraw = host.redraw(host.root());
        assertTrue(redraw.contains("\"name\":\"Ann\""), redraw);
        assertTrue(redraw.contains("'@load':{\"value\":[{\"value\":[\"vm.name\"]"), redraw);
    }

    @Test
    void refusesIncompleteViewModelAnnotations() {
        // Both pages fail while the page is created, so each TestHost constructor call throws.
        assertTrue(messageOf(assertThrows(RuntimeException.class, () -> new TestHost("vm-noinit.zul")))
                .contains("you have to use @init to assign the view model"));
        assertTrue(messageOf(assertThrows(RuntimeException.class, () -> new TestHost("vm-noid.zul")))
                .contains("you have to use @id to assign the name of view model"));
    }

    @Test
    void rendersViewModelAndBindings() {
        TestHost host = new TestHost("vm-render.zul");
        String redraw = host.redraw(host.root());
        for (String part : new String[]{"'@vm':{\"vm\":{\"$id$\":\"", "\"name\":\"Ann\"",
                "\"price\":{\"_@t\":\"double\",\"_@n\":2.5,\"_@s\":\"2.5\"}",
                "\"day\":{\"_@t\":\"date\",\"_@n\":86400000,\"_@s\":\"",
                "\"$lc$\":[{\"$id$\":\"", "\"label\":\"a\"}]}", "\"label\":\"m\"}],\"$is$\":[true],\"$sel$\":[]",
                "'@save':{\"value\":[{\"value\":[\"vm.name\"],\"SAVE_EVENT\":[\"onChange\"]}]}",
                "'@load':{\"value\":[{\"value\":[\"vm.name\"]",
                "'@converter':{\"value\":{\"value\":[\"'formatedNumber'\"],\"format\":[\"'0.0'\"]}}",
                "'@validator':{\"value\":{\"value\":[\"vm.check\"]}}",
                "'@command':{\"onClick\":{\"value\":[\"'go'\"],\"a\":[\"1\"]}}",
                "'@forwards':{\"onOK\":[{\"go\":\"onClick\"}]}", "attributes:{\"flag\":\"true\""}) {
            assertTrue(redraw.contains(part), part + " in " + redraw);
        }
        // The list's $id$ is generated, so a regex accepts any word characters for it.
        assertTrue(redraw.matches(".*\"items\":\\{\"\\$id\\$\":\"\\w+\",\"\\$lc\\$\":\\[.*"), redraw);
        host.redraw(host.root()); // rendered again, it still answers onFulfill once
        String fulfilled = host.send(host.find("lazy"), "onFulfill", "{}");
        // Splitting on "fire" gives one more piece than there are occurrences, so one occurrence
        // gives 2 pieces, minus 1 gives 1.
        assertEquals(1, fulfilled.split("\"fire\"").length - 1, fulfilled);
    }

    @Test
    void runsListedCommandsOnly() {
        TestHost host = new TestHost("vm-cmd.zul");
        CmdVm vm = host.vm();
        host.redraw(host.root()); // the client learns the beans' ids
        // The id the client uses for vm.item; the save args below refer to the bean by it.
        String id = host.composer(host.root()).getBeanUid(vm.item);

        // $cta$ lists item, which arrives as the same instance found by its $id$, with b from
        // value written to its label. The reply echoes save with the id and the new label.
        String reply = host.command("save", "{\"item\":{\"$id$\":\"" + id + "\",\"value\":{\"label\":\"b\"}},"
                + "\"$cta$\":[\"item\"]}");
        assertSame(vm.item, vm.got.get(0));
        assertEquals("b", vm.item.getLabel());
        assertTrue(reply.contains("\"data\":[\"save\",{\"item\":{\"$id$\":\"" + id + "\",\"label\":\"b\"}}]"), reply);

        // $rca$ lists x, whose string is evaluated: vm.price 1 plus n 40 gives 41.0.
        host.command("calc", "{\"x\":\"vm.price + n\",\"n\":40,\"$rca$\":[\"x\"]}");
        assertEquals(41.0, ((Number) vm.got.get(1)).doubleValue());

        // An unlisted command gives the empty JSON array "[]" and adds nothing, so got still holds
        // only the two earlier entries.
        assertEquals("[]", host.command("secret", "{}"));
        assertEquals(2, vm.got.size());
    }

    @Test
    void passesClientEventsAndChecksCommands() {
        TestHost host = new TestHost("vm-cmd.zul");
        CmdVm vm = host.vm();
        Component label = host.find("lb");
        // The client event names onClick, targets lb by its uuid and carries data 5.
        host.command("click", "{\"$cevt$\":{\"name\":\"onClick\",\"uuid\":\"" + label.getUuid() + "\",\"data\":5}}");
        Event evt = (Event) vm.got.get(0);
        assertEquals("onClick", evt.getName());
        assertSame(label, evt.getTarget());
        assertEquals(5, evt.getData());

        assertTrue(messageOf(assertThrows(RuntimeException.class, () -> host.command("ghost", "{}")))
                .contains("Cannot find any method annotated with @Command for the command 'ghost'"));

        Component inner = host.find("inner"); // its view model allows "*"
        host.send(inner, "onBindCommand$secret", "{\"cmd\":\"secret\"}");
        assertEquals(List.of("secret"), ((CmdVm) host.composer(inner).getViewModel()).got);
    }

    @Test
    void runsGlobalAndUploadCommands() {
        TestHost host = new TestHost("vm-cmd.zul");
        CmdVm vm = host.vm();
        CmdVm inner = (CmdVm) host.composer(host.find("inner")).getViewModel();
        // One global command sent to the root reaches both view models, and each records 7.
        host.send(host.root(), "onBindGlobalCommand$refresh", "{\"cmd\":\"refresh\",\"args\":{\"n\":7}}");
        assertEquals(List.of(7), vm.got);
        assertEquals(List.of(7), inner.got);

        // The upload event targets the root, and its data is the request's map, so file holds
        // f.txt.
        host.send(host.root(), "onBindCommandUpload$upload", "{\"cmd\":\"upload\",\"file\":\"f.txt\"}");
        UploadEvent evt = (UploadEvent) vm.got.get(1);
        assertSame(host.root(), evt.getTarget());
        assertEquals("f.txt", ((java.util.Map<?, ?>) evt.getData()).get("file"));
    }

    @Test
    void pushesNotifiedChanges() {
        TestHost host = new TestHost("vm-cmd.zul");
        CmdVm vm = host.vm();
        host.redraw(host.root());
        String reply = host.command("price", "{}");
        // The property key is unquoted in the update, and the match includes that spelling.
        assertTrue(reply.contains("[\"update@vm\",\"price\",{price:{\"_@t\":\"double\",\"_@n\":3.5,"), reply);

        String id = host.composer(host.root()).getBeanUid(vm.item);
        reply = host.command("rename", "{}");
        assertTrue(reply.contains("[\"update@vm\",\"label\",{\"$id$\":\"" + id + "\",label:\"z\"}]"), reply);
        assertEquals(1, reply.split("update@vm").length - 1, reply); // not for a bean the client lacks
    }

    @Test
    void fetchesCachedBean() {
        TestHost host = new TestHost("vm-cmd.zul");
        CmdVm vm = host.vm();
        host.redraw(host.root());
        String id = host.composer(host.root()).getBeanUid(vm.item);
        // A known id returns the bean's current label, a; an unknown one gives "[]".
        String reply = host.command("$fbdc$", "{\"$id$\":\"" + id + "\"}");
        assertTrue(reply.contains("\"data\":[\"$fbdc$\",{\"$id$\":\"" + id + "\",\"label\":\"a\"}]"), reply);
        assertEquals("[]", host.command("$fbdc$", "{\"$id$\":\"nobody\"}")); // an unknown bean: no reply
    }

    @Test
    void runsHistoryPopStateOncePerEvent() {
        TestHost host = new TestHost("vm-cmd.zul");
        CmdVm vm = host.vm();
        // Both states go to the page's uuid. Each view model must record s1 then s2 once each,
        // although two binders listen.
        for (String state : new String[]{"s1", "s2"}) {
            host.engine.service("{\"uuid\":\"" + host.page.getUuid() + "\",\"cmd\":\"onHistoryPopState\","
                    + "\"data\":{\"state\":\"" + state + "\",\"url\":\"/x\"}}");
        }
        assertEquals(List.of("s1", "s2"), vm.got);
        assertEquals(List.of("s1", "s2"), ((CmdVm) host.composer(host.find("inner")).getViewModel()).got);
    }

    @Test
    void removesStaleComponents() {
        TestHost host = new TestHost("vm-cmd.zul");
        Component label = host.find("lb");
        // $rms$ lists uuids under the empty key. lb is detached and no longer found on the
        // desktop.
        host.send(host.root(), "$rms$", "{\"\":[\"" + label.getUuid() + "\"]}");
        assertNull(label.getParent());
        assertNull(host.engine.getDesktop().getComponentByUuidIfAny(label.getUuid()));
        host.send(host.root(), "$rms$", "{}"); // not a volatile page: the view stays
        assertSame(host.root(), host.engine.getDesktop().getComponentByUuidIfAny(host.root().getUuid()));
    }

    @Test
    void survivesPassivation() {
        TestHost host = new TestHost("vm-cmd.zul");
        host.redraw(host.root());
        String id = host.composer(host.root()).getBeanUid(((CmdVm) host.vm()).item); // the id the client has
        // The root is replaced by copy, whose view model is a different object.
        Component copy = host.engine.passivate(host.root());
        CmdVm vm = (CmdVm) host.composer(copy).getViewModel();
        // The reply still uses the id the client got before passivation, and redrawing copy shows
        // the renamed label.
        String reply = host.command("rename", "{}");
        assertTrue(reply.contains("[\"update@vm\",\"label\",{\"$id$\":\"" + id + "\",label:\"z\"}]"), reply);
        assertTrue(host.redraw(copy).contains("\"label\":\"z\""));
        // Runs the change inside an execution so that the list's change adds a response, which is
        // then read back as JSON.
        String updates = host.engine.execute(() -> {
            vm.model.add("y");
            return JSONValue.toJSONString(((ExecutionImpl) Executions.getCurrent()).getResponses());
        });
        assertTrue(updates.contains("update@vm") && updates.contains("\"y\""), updates);
        // A command sent straight to copy still notifies, so the reply holds update@vm.
        reply = host.send(copy, "onBindCommand$price", "{\"cmd\":\"price\"}");
        assertTrue(reply.contains("update@vm"), reply);
    }
}
