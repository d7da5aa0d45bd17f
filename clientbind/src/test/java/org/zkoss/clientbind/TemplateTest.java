/*
 * Renders tpl.zul and checks the widget text for templates, native and xhtml elements, <zk
 * forEach>, <zk switch> and shadow elements. It then sends the "$ctc$", "$itc$" and "$cvc$"
 * commands and reads their replies. Vm returns fixed values so the expected text is known: mode
 * "b", tags t1 and t2, css c1. Inner is a view model created through "$cvc$" and takes who from
 * the execution arguments in its @Init. The helpers match substrings or capture a regex group,
 * failing with the whole text shown.
 */
package org.zkoss.clientbind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;

/** Templates, shadow elements, included pages and nested view models (tpl.zul, tpl-part.zul). */
class TemplateTest {
    /**
     * Its name is always Ann, so replies that carry this bean, as in createViewModelCommand, are
     * predictable.
     */
    public static class Item {
        public String getName() {
            return "Ann";
        }
    }

    public static class Vm {
        /**
         * Public so createViewModelCommand can check that the bean held by the hidden component is
         * this very instance.
         */
        public final Item item = new Item();

        public Item getItem() {
            return item;
        }

        public String getTitle() {
            return "Boss";
        }

        public String getCss() {
            return "c1";
        }

        public List<String> getTags() {
            return Arrays.asList("t1", "t2");
        }

        /**
         * The value the <zk switch> is matched against, which is why caseB renders and caseA and
         * the default do not.
         */
        public String getMode() {
            return "b";
        }

        public String getColor() {
            return "green";
        }

        /**
         * Over red, green and blue, the repeated case matches green, and red does not render.
         */
        public List<String> getColors() {
            return Arrays.asList("red", "green", "blue");
        }

        /**
         * Empty body; the template's button only needs a command named pick to bind to.
         */
        @Command
        public void pick() {
        }
    }

    /**
     * Lets the client send hello, which createViewModelCommand fires through onBindCommand$hello.
     */
    @ToServerCommand("hello")
    public static class Inner {
        public String who;

        @Init
        public void init() {
            // Reads who from the arguments of the creating execution, which "$cvc$" fills from
            // execArgs, so who is "Bo" there.
            who = (String) Executions.getCurrent().getArg().get("who");
        }

        public String getWho() {
            return who;
        }

        @Command
        public void hello() {
            // Prefixes rather than replaces, so one call turns "Bo" into "hello Bo".
            who = "hello " + who;
        }
    }

    /**
     * Each part is checked separately, so the failure message names the first missing part.
     */
    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "no " + part + " in " + text);
        }
    }

    private static void assertError(String message, Executable request) {
        // Requires a RuntimeException or a subclass, and matches its message by substring.
        String thrown = assertThrows(RuntimeException.class, request).getMessage();
        assertTrue(thrown.contains(message), thrown);
    }

    /**
     * Returns the first capture group of the first match; the regex must define a group.
     */
    private static String group(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), () -> "no " + regex + " in " + text);
        return m.group(1);
    }

    /**
     * The JSON that "$ctc$" takes: the component's uuid and the template name.
     */
    private static String uuidAndName(Component comp, String name) {
        return "{\"uuid\":\"" + comp.getUuid() + "\",\"name\":\"" + name + "\"}";
    }

    @Test
    void rendersTemplatesInfo() {
        TestHost host = new TestHost("tpl.zul");
        String out = host.redraw(host.find("host"));
        // The host's rendering lists each template by name, with its bindings as '@load' and
        // '@command' maps and the widget packages it needs.
        assertHas(out, "'templatesInfo':[[['clientbind.TemplateInfo',{name:\"row\"},[",
                "['zul.wgt.Label',{'@load':{\"value\":[{\"value\":[\"each.name\"],\"LOAD_TYPE\":[\"java.lang.String\"]}]}}",
                "['zul.wgt.Button',{'@command':{\"onClick\":{\"value\":[\"'pick'\"],\"item\":[\"each\"]}}}",
                "\"LOAD_REPLACEMENT\":[\"rawValue\"]", // of the combobox's definition
                "'@dependPkgs':[\"zul.wgt\",\"zul.inp\"]");
        // a native element: the text before it, its HTML around its component children, its expressions evaluated
        assertHas(out, "['zk.Native',{prolog:'Hey\\n<p class=\\x22c1\\x22>Hi',epilog:'Bye<\\/p>'},[['zul.wgt.Label',{value:\"in\"}");
        // <zk forEach> repeats its children, once per item
        assertHas(out, "['clientbind.ZkInfo',{},[['zk.Native',{prolog:'<b>t1',epilog:'<\\/b>'},[]],"
                + "['zk.Native',{prolog:'<b>t2',epilog:'<\\/b>'},[]]]]");
        // <zk switch>: only the matching case, not the other case nor the default
        assertHas(out, "caseB");
        assertFalse(out.contains("caseA") || out.contains("caseDefault"), out);

        // a /regex/ case, and a case repeated by forEach: only the first match, not the default; an xhtml tag
        out = host.redraw(host.find("cases"));
        // The xhtml tag keeps its attribute in double quotes inside prolog and adds the zhtml
        // package.
        assertHas(out, "prolog:'<i>regex'", "prolog:'<i>green'", "['zhtml.Widget',{prolog:'<span class=\"c1\">Hi there'",
                "'@dependPkgs':[\"zhtml\"]");
        // text beside child tags is a zhtml.Text, in its place; a tag's only text is its body
        assertHas(out, "['zhtml.Widget',{prolog:'<p>',epilog:'</p>',},[['zhtml.Text',{value:\"Hello\"},[]],"
                + "['zhtml.Widget',{prolog:'<b>x'");
        // The absence of red, other and none shows the repeated case stopping at its first match
        // and the default being skipped.
        assertFalse(out.contains("other") || out.contains("none") || out.contains("red"), out);
    }

    @Test
    void rendersShadowElements() {
        TestHost host = new TestHost("tpl.zul");
        String out = host.redraw(host.find("shadow"));
        // The first shadow element lies between s1 and s2; the second comes after s2, with nothing
        // next.
        String s1 = host.find("s1").getUuid(), s2 = host.find("s2").getUuid();
        assertHas(out, "\"previousInsertion\":\"" + s1 + "\",\"nextInsertion\":\"" + s2 + "\"",
                "\"previousInsertion\":\"" + s2 + "\",\"nextInsertion\":null");
        assertHas(out, "'@shadowElements':[[\"clientbind.ApplyInfo\",{\"uuid\":\"", "\"template\":\"row\"", "\"x\":\"1\"",
                "[\"clientbind.ForEachInfo\",{\"@load\":{\"items\":[{\"value\":[\"vm.tags\"]}]},",
                "[[['clientbind.TemplateInfo',{name:\"\"},[['zul.wgt.Label',{'@load':{\"value\":[{\"value\":[\"each\"]");
        // inside a template
        assertHas(host.redraw(host.find("host")),
                "['clientbind.ForEachInfo',{'@load':{\"items\":[{\"value\":[\"vm.tags\"]}]}},[['zul.wgt.Label'");
    }

    @Test
    void createTemplateCommand() {
        TestHost host = new TestHost("tpl.zul");
        // The reply is a client command on the root that carries the "row" template and its
        // dependPkgs.
        String reply = host.command("$ctc$", uuidAndName(host.find("host"), "row"));
        assertHas(reply, "{\"kind\":\"clientCommand\",\"uuid\":\"" + host.root().getUuid() + "\",\"data\":[\"$ctc$\",",
                "{\"template\":[['clientbind.TemplateInfo',{name:\"row\"},[['zul.wgt.Label',{'@load'",
                "\"dependPkgs\":[\"zul.wgt\",\"zul.inp\"]");
        // a component under another composer only
        assertHas(host.command("$ctc$", uuidAndName(host.find("other"), "row")), "['zul.sel.Listbox',{'@load'");
    }

    @Test
    void includeTemplateCommand() {
        TestHost host = new TestHost("tpl.zul");
        // x comes from the URI query and y from vargs, so the included page's label reads 1-2,
        // with its vm.title bindings sent as '@load' and '@save'.
        String reply = host.command("$itc$", "{\"uri\":\"/tpl-part.zul?x=1\",\"vargs\":{\"y\":2}}");
        assertHas(reply, "[\"$itc$\",['zul.wgt.Div','", "['zul.wgt.Label','", "{value:\"1-2\"}",
                "{'@load':{\"value\":[{\"value\":[\"vm.title\"]",
                "['zul.inp.Textbox','", "{'@save':{\"value\":[{\"value\":[\"vm.title\"]");
    }

    @Test
    void createViewModelCommand() {
        TestHost host = new TestHost("tpl.zul");
        // A class name makes "$cvc$" build that view model under vmId "inner" with execArgs, and
        // reply with its state and the uuid of the component holding it.
        String reply = host.command("$cvc$",
                "{\"vm\":\"org.zkoss.clientbind.TemplateTest$Inner\",\"vmId\":\"inner\",\"execArgs\":{\"who\":\"Bo\"}}");
        assertHas(reply, "[\"$cvc$\",{\"vm\":{\"inner\":{\"$id$\":\"", "\"who\":\"Bo\"}}");
        // The holder is hidden, found by the uuid at the end of the reply, and keeps the view
        // model in the attribute named by vmId.
        Component hidden = host.engine.getDesktop().getComponentByUuidIfAny(group("\"uuid\":\"([^\"]+)\"}\\]", reply));
        assertFalse(hidden.isVisible());
        // Sending the bind-command event to the holder runs Inner.hello.
        host.send(hidden, "onBindCommand$hello", "{\"cmd\":\"hello\",\"args\":{}}");
        assertEquals("hello Bo", ((Inner) hidden.getAttribute("inner")).who);

        // a cached bean by its $id$
        String id = group("\"item\":\\{\"\\$id\\$\":\"([^\"]+)\"", host.redraw(host.root()));
        // Given {"$id$":…} instead of a class name, the cached bean is used: the reply carries
        // Ann, and the holder's "it" attribute is vm.item itself.
        reply = host.command("$cvc$", "{\"vm\":{\"$id$\":\"" + id + "\"},\"vmId\":\"it\"}");
        assertHas(reply, "{\"vm\":{\"it\":{\"$id$\":\"" + id + "\",\"name\":\"Ann\"}}");
        Vm vm = host.vm();
        assertSame(vm.item, host.engine.getDesktop().getComponentByUuidIfAny(group("\"uuid\":\"([^\"]+)\"}\\]", reply))
                .getAttribute("it"));
    }

    @Test
    void commandErrors() {
        TestHost host = new TestHost("tpl.zul");
        Component comp = host.find("host");
        // Each failing request throws out of host.command with a message naming the bad uuid,
        // template, class or page.
        assertError("Cannot find the component nope", () -> host.command("$ctc$", "{\"uuid\":\"nope\",\"name\":\"row\"}"));
        assertError("Unknown template: [null]", () -> host.command("$ctc$", uuidAndName(comp, "none")));
        assertError("ClassNotFoundException: no.Such", () -> host.command("$cvc$", "{\"vm\":\"no.Such\",\"vmId\":\"x\"}"));
        assertError("Page not found: /tpl-none.zul", () -> host.command("$itc$", "{\"uri\":\"/tpl-none.zul\"}"));
        // the next request is served, with its own arguments
        assertHas(host.command("$itc$", "{\"uri\":\"/tpl-part.zul?x=3\",\"vargs\":{\"y\":4}}"), "{value:\"3-4\"}");
    }
}
