/*
 * Drives model.zul through TestHost and checks both the text sent to the client and the state of
 * the view model's models. Each test builds a fresh host and reads a model's "$id$" out of the
 * root's rendering with modelId or id. It then sends a "$...$" model command through modelCommand,
 * fires a component event with host.send, or runs a Vm command by name. Finally it asserts on the
 * reply string and on Vm's fields. rows and quoted build the expected row names, so a row's name
 * is its prefix plus its zero-based index.
 */
package org.zkoss.clientbind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.zk.ui.Component;
import org.zkoss.zkmax.zul.DefaultStepModel;
import org.zkoss.zul.DefaultTreeModel;
import org.zkoss.zul.DefaultTreeNode;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Paging;
import org.zkoss.zul.SimpleGroupsModel;
import org.zkoss.zul.SimpleListModel;

/** List, tree, groups and step models, selection, paging and loading on demand (model.zul). */
class ModelTest {
    /**
     * Row bean holding only a name; the rendering gives each Person an "$id$", which is how
     * selectsSubModelItems names Bea when selecting her.
     */
    public static class Person implements java.io.Serializable {
        private final String name;

        public Person(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** Turns a plain list into a sub-model. */
    public static class SubModelConverter implements Converter<Object, Object, Component>, java.io.Serializable {
        /**
         * Wraps the bound list in a SimpleListModel on the way to the component, so a plain List
         * such as getCities can feed a component that takes a model.
         */
        public Object coerceToUi(Object list, Component comp, BindContext ctx) {
            return new SimpleListModel<>((List<?>) list);
        }

        /**
         * Gives the model back as it is, so saving does not turn it back into a list.
         */
        public Object coerceToBean(Object model, Component comp, BindContext ctx) {
            return model;
        }
    }

    @ToServerCommand("*")
    public static class Vm implements java.io.Serializable {
        /**
         * Fifty rows, i0 to i49; the paged listbox shows ten a page, so zero-based page p holds
         * i(10p) to i(10p+9). Not final because replace reassigns it.
         */
        private ListModelList<String> items = rows("i", 50);
        /**
         * Holds the model replace took out of items, so addToBoth can still change it after the
         * listbox has been rebound; null until replace runs.
         */
        private ListModelList<String> oldItems;
        /**
         * Flattened for the client as group, rows, foot: A at 0, a1, a2, fa at 3, then B at 4, b1,
         * b2, b3 and fb at 8. These are the indexes opensGroups sends.
         */
        private final SimpleGroupsModel<String, String, String> groups = new SimpleGroupsModel<>(
                new String[][]{{"a1", "a2"}, {"b1", "b2", "b3"}}, new String[]{"A", "B"}, new String[]{"fa", "fb"});
        /**
         * Same object as groups until hideGroups sets it to null, which unbinds the second listbox
         * while the first keeps groups.
         */
        private SimpleGroupsModel<String, String, String> shownGroups = groups; // a second listbox of the groups
        /**
         * Seven rows, p0 to p6, copied into an ArrayList, so the component is bound to a plain
         * List rather than a ListModel.
         */
        private final List<String> plain = new ArrayList<>(rows("p", 7));
        /**
         * Flattens to A, a1, a2, fa, B, b1, fb, C, c1, fc, so offset 4 starts at B.
         */
        private final SimpleGroupsModel<String, String, String> pagedGroups = new SimpleGroupsModel<>(
                new String[][]{{"a1", "a2"}, {"b1"}, {"c1"}}, new String[]{"A", "B", "C"}, new String[]{"fa", "fb", "fc"});
        /**
         * Root with a (holding a1) at path [0] and the leaf b at path [1]; addNode appends c at
         * path [2].
         */
        private final DefaultTreeModel<String> tree = new DefaultTreeModel<>(new DefaultTreeNode<>("root", List.of(
                new DefaultTreeNode<>("a", List.of(new DefaultTreeNode<>("a1"))), new DefaultTreeNode<>("b"))));
        private final DefaultStepModel<String> steps = new DefaultStepModel<>(List.of("one", "two"));
        /**
         * Ann, Anna and Andy all match the text "an" that listsSubModel sends, while Bob does not.
         */
        private final SimpleListModel<String> names = new SimpleListModel<>(List.of("Ann", "Bob", "Anna", "Andy"));
        private final ListModelList<Person> people = new ListModelList<>(List.of(new Person("Al"), new Person("Bea")));

        public ListModelList<String> getItems() {
            return items;
        }

        public SimpleGroupsModel<String, String, String> getGroups() {
            return groups;
        }

        public List<String> getPlain() {
            return plain;
        }

        public SimpleGroupsModel<String, String, String> getPagedGroups() {
            return pagedGroups;
        }

        public DefaultTreeModel<String> getTree() {
            return tree;
        }

        public DefaultStepModel<String> getSteps() {
            return steps;
        }

        public SimpleListModel<String> getNames() {
            return names;
        }

        public ListModelList<Person> getPeople() {
            return people;
        }

        public List<String> getCities() {
            return List.of("Oslo", "Osaka", "Rome");
        }

        public Converter<Object, Object, Component> getSubModel() {
            return new SubModelConverter();
        }

        public SimpleGroupsModel<String, String, String> getShownGroups() {
            return shownGroups;
        }

        @Command
        @NotifyChange("shownGroups")
        public void hideGroups() {
            // With @NotifyChange the second listbox is bound to null, leaving groups reachable
            // only through the first, which opensGroups relies on.
            shownGroups = null;
        }

        @Command
        public void add() {
            // Inserting at 0 shifts every row down one, so the first page becomes new, i0 to i8
            // and the total 51.
            items.add(0, "new");
        }

        @Command
        public void remove() {
            // Removes whatever row is first, so after add it takes "new" back out and the first
            // page is i0 to i9 again.
            items.remove(0);
        }

        @Command
        public void select() {
            // Selects by value; i3 is on page 0, and its selection comes back in the push.
            items.addToSelection("i3");
        }

        @Command
        public void page() {
            // Zero-based, so page 2 shows i20 to i29; registersPagingModel checks that the paging
            // component follows once "$ppmc$" has linked it.
            items.setActivePage(2);
        }

        @Command
        public void addNode() {
            // Appended after b, so c takes path [2] and the tree is pushed again under its "$id$".
            tree.getRoot().add(new DefaultTreeNode<>("c"));
        }

        /**
         * Grows the step list through a ListModelList cast, so the client's list becomes one, two,
         * three while the active index stays 0.
         */
        @Command
        public void addStep() {
            ((ListModelList<String>) steps.getSteps()).add("three");
        }

        @Command
        public void activate() {
            // Moves the active step to "two", which the push carries as "$sel$":[1].
            steps.setActiveIndex(1);
        }

        @Command
        @NotifyChange("items")
        public void replace() {
            // The old model is kept before the swap so addToBoth can change it;
            // @NotifyChange("items") makes the listbox rebind to n0 to n11.
            oldItems = items;
            items = rows("n", 12);
        }

        @Command
        public void addToBoth() {
            // n12 becomes row 12 of 13, off the first page, so the test expects only totalSize 13
            // with the same n0 to n9 for the new model.
            items.add("n12");
            oldItems.add("old");
        }
    }

    /**
     * Builds a ListModelList of prefix followed by 0 to count-1; for example rows("n", 3) gives
     * n0, n1, n2, and count 0 gives an empty model.
     */
    static ListModelList<String> rows(String prefix, int count) {
        return IntStream.range(0, count).mapToObj(i -> prefix + i).collect(Collectors.toCollection(ListModelList::new));
    }

    /** "i20","i21",… up to to, as the client gets them. */
    static String quoted(String prefix, int from, int to) {
        // Both ends are included: quoted("i", 20, 22) gives "i20","i21","i22", the same text the
        // client receives inside "$lc$".
        return IntStream.rangeClosed(from, to).mapToObj(i -> "\"" + prefix + i + "\"").collect(Collectors.joining(","));
    }

    /** The "$id$" written in the rendering where %s stands in shape. */
    static String id(String redraw, String shape) {
        // Splitting on %s gives the text before and after it; shape needs text after %s, because
        // split drops an empty trailing part and parts[1] is read.
        String[] parts = shape.split("%s");
        // The id is the run of non-quote characters between the two quoted parts; for the shape
        // "items":{"$id$":"%s" it is what follows the items key up to the next quote.
        Matcher m = Pattern.compile(Pattern.quote(parts[0]) + "([^\"]+)" + Pattern.quote(parts[1])).matcher(redraw);
        // Fails with both shape and rendering shown when there is no match; only the first match
        // is used.
        assertTrue(m.find(), shape + " in " + redraw);
        return m.group(1);
    }

    /**
     * Redraws the whole root on each call and reads the id that follows the given property key.
     */
    static String modelId(TestHost host, String prop) {
        return id(host.redraw(host.root()), "\"" + prop + "\":{\"$id$\":\"%s\"");
    }

    static String modelCommand(TestHost host, String cmd, String model, String args) {
        // Builds {"model":id} plus the extra fields; empty args leaves only the model key, which
        // selectsTreePaths uses to send no paths.
        return host.command(cmd, "{\"model\":\"" + model + "\"" + (args.isEmpty() ? "" : "," + args) + "}");
    }

    @Test
    void pagesListbox() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        Component listbox = host.find("paged");
        Paging paging = (Paging) listbox.getChildren().get(0);
        String redraw = host.redraw(host.root());
        assertTrue(redraw.contains("\"$lc$\":[" + quoted("i", 0, 9) + "]"), redraw);
        // The first render carries ten rows, and the listbox's paging child has page size 10 and
        // total 50.
        assertTrue(redraw.contains("'_listbox$rod':true,'initRodSize':10")
                && redraw.contains("['zul.mesh.Paging','" + paging.getUuid() + "',{pageSize:10,totalSize:50}"), redraw);

        // Page 2 at ten a page loads rows 20 to 29, and the push also carries a selection block.
        String paged = host.send(paging, "onPaging", "{\"activePage\":2}");
        assertTrue(paged.contains("{items:{\"$lc$\":[" + quoted("i", 20, 29) + "]}}")
                && paged.contains("{items: {\"$sel$\":"), paged);

        // Page 3 at offset 2 selects row 3*10+2 = i32 and moves the paging to page 3, loading i30
        // to i39.
        String across = host.send(listbox, "onAcrossPage", "{\"page\":3,\"offset\":2,\"shift\":0}");
        assertEquals(Set.of("i32"), vm.items.getSelection());
        assertEquals(3, paging.getActivePage());
        assertTrue(across.contains("{items:{\"$lc$\":[" + quoted("i", 30, 39) + "]}}"), across);
        vm.items.setMultiple(true);
        // In multiple mode, page 4 offset 8 starts at row 48 and shift 5 reaches past i49, so only
        // i48 and i49 join the earlier i32.
        host.send(listbox, "onAcrossPage", "{\"page\":4,\"offset\":8,\"shift\":5}"); // a range past the last row
        assertEquals(Set.of("i32", "i48", "i49"), vm.items.getSelection());
    }

    @Test
    void registersPagingModel() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        Paging paging = (Paging) host.find("paged").getChildren().get(0);
        // "$ppmc$" links the items model to the paging component by uuid and answers with an empty
        // list; afterwards the model has the paging's page size of 10.
        assertEquals("[]", modelCommand(host, "$ppmc$", modelId(host, "items"),
                "\"type\":\"list\",\"paginal\":\"" + paging.getUuid() + "\""));
        assertEquals(10, vm.items.getPageSize());
        // The page command sets page 2 on the model, which pushes i20 to i29 and moves the paging
        // component with it.
        String pushed = host.command("page", "{}");
        assertTrue(pushed.contains("{items:{\"$lc$\":[" + quoted("i", 20, 29) + "]}}"), pushed);
        assertEquals(2, paging.getActivePage());
    }

    @Test
    void loadsRowsOnDemand() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        String items = modelId(host, "items");
        // Selects row 21 first, so the loaded window has a selection to report.
        modelCommand(host, "$lmsc$", items, "\"itemsIndex\":[21]");
        // Offset 20 with limit 5 gives rows 20 to 24, and i21 comes back inside "$sel$".
        String loaded = modelCommand(host, "$odl$", items, "\"offset\":20,\"limit\":5");
        assertTrue(loaded.contains("[\"$odl$\",{\"$sel$\":{") && loaded.contains("\"$lc$\":[\"i21\"]")
                && loaded.contains("},\"$id$\":\"" + items + "\",\"$lc$\":[" + quoted("i", 20, 24) + "]}]"), loaded);

        vm.items.setMultiple(true);
        modelCommand(host, "$lmsc$", items, "\"selectAll\":true");
        // Offset 48 with limit 5 would run to row 52, but the model ends at i49, so two rows
        // return; with checkSelectAll the selection is sent as the '$SELECT_ALL$' marker.
        loaded = modelCommand(host, "$odl$", items, "\"offset\":48,\"limit\":5,\"checkSelectAll\":true");
        assertTrue(loaded.contains("{\"$sel$\":['$SELECT_ALL$'],\"$id$\":\"" + items + "\",\"$lc$\":[\"i48\",\"i49\"]}"),
                loaded);
    }

    @Test
    void limitsConvertedModels() {
        TestHost host = new TestHost("model.zul");
        String redraw = host.redraw(host.root()); // a plain list and a groups model, as the converter replaces them
        // At first only three of the seven plain rows render, plus the groups model's first group
        // with its foot.
        assertTrue(redraw.contains("\"$lc$\":[" + quoted("p", 0, 2) + "],")
                && redraw.contains("\"$lc$\":[\"A\",\"a1\",\"a2\",\"fa\"],"), redraw);
        // Offset 2 with limit 3 gives p2, p3 and p4.
        String loaded = modelCommand(host, "$odl$", modelId(host, "plain"), "\"offset\":2,\"limit\":3");
        assertTrue(loaded.contains("\"$lc$\":[" + quoted("p", 2, 4) + "]}"), loaded);
        // In the flattened A, a1, a2, fa, B, b1, fb, C, … offset 4 with limit 4 covers B, b1, fb
        // and C.
        loaded = modelCommand(host, "$odl$", modelId(host, "pagedGroups"), "\"offset\":4,\"limit\":4");
        assertTrue(loaded.contains("\"$lc$\":[\"B\",\"b1\",\"fb\",\"C\"]}"), loaded);
    }

    @Test
    void opensGroups() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        String redraw = host.redraw(host.root());
        // Keys are flattened indexes: group A at 0 with its foot at 3, group B at 4 with its foot
        // at 8, both open at first.
        assertTrue(redraw.contains("\"$0$$open$\":\"true\",\"$0$\":\"model:group\",\"$3$\":\"model:groupfoot\","
                + "\"$4$$open$\":\"true\",\"$4$\":\"model:group\",\"$8$\":\"model:groupfoot\""), redraw);
        String groups = id(redraw, "\"groups\":{\"$id$\":\"%s\"");

        // Index 6 is b2, inside group B, so group 1 closes while group 0 stays open, and the reply
        // sets the $4$ open flag to false.
        String closed = modelCommand(host, "$gpoc$", groups, "\"referenceIndex\":6,\"open\":false");
        assertFalse(vm.groups.isGroupOpened(1));
        assertTrue(vm.groups.isGroupOpened(0));
        assertTrue(closed.contains("$4$$open$:\"false\""), closed);
        // A foot's index stands for its group, so index 8 reopens group 1.
        modelCommand(host, "$gpoc$", groups, "\"referenceIndex\":8,\"open\":true"); // the last group's foot
        assertTrue(vm.groups.isGroupOpened(1));
        host.command("hideGroups", "{}"); // the other listbox of the groups gets another model
        // The listbox still bound to groups keeps serving "$gpoc$", so index 6 closes group 1
        // again.
        modelCommand(host, "$gpoc$", groups, "\"referenceIndex\":6,\"open\":false");
        assertFalse(vm.groups.isGroupOpened(1));
    }

    @Test
    void opensTreeItems() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        String redraw = host.redraw(host.root());
        // Node a starts closed and is rendered with an empty children list.
        assertTrue(redraw.contains("\"data\":\"a\"},\"$children$\":[]"), redraw);
        String tree = id(redraw, "\"tree\":{\"$id$\":\"%s\"");

        // Path [0] is node a; opening it pushes the tree again with "$opened$" and a's child a1.
        String opened = modelCommand(host, "$tioc$", tree, "\"referencePath\":[0],\"open\":true");
        assertTrue(vm.tree.isPathOpened(new int[]{0}));
        assertTrue(opened.contains("[\"update@vm\",\"tree\",{tree:{\"$id$\":\"" + tree + "\"")
                && opened.contains("\"data\":\"a\"},\"$opened$\":true,\"$children$\":[{\"$data$\":{")
                && opened.contains("\"data\":\"a1\""), opened);
        modelCommand(host, "$tioc$", tree, "\"referencePath\":[0],\"open\":false");
        assertFalse(vm.tree.isPathOpened(new int[]{0}));
    }

    @Test
    void selectsListModel() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        String items = modelId(host, "items");
        // Single selection keeps only the last index, so [3,5] leaves i5.
        assertEquals("[]", modelCommand(host, "$lmsc$", items, "\"itemsIndex\":[3,5]"));
        assertEquals(Set.of("i5"), vm.items.getSelection());

        vm.items.setMultiple(true);
        // In multiple mode the indexes replace the earlier selection, so i5 is gone.
        modelCommand(host, "$lmsc$", items, "\"itemsIndex\":[1,2]");
        assertEquals(Set.of("i1", "i2"), vm.items.getSelection());
        assertEquals("[]", modelCommand(host, "$lmsc$", items, "\"selectAll\":true"));
        assertEquals(50, vm.items.getSelection().size());
        modelCommand(host, "$lmsc$", items, "\"selectAll\":false");
        assertTrue(vm.items.getSelection().isEmpty());

        modelCommand(host, "$lmsc$", items, "\"itemsIndex\":[1,31]");
        // With pageSize 10 and activePage 3, indexes count from row 30, giving i30 and i33; i31 on
        // that page is dropped while i1 from page 0 stays.
        modelCommand(host, "$lmsc$", items, "\"itemsIndex\":[0,3],\"pageSize\":10,\"activePage\":3");
        assertEquals(Set.of("i1", "i30", "i33"), vm.items.getSelection());
    }

    @Test
    void listsSubModel() {
        TestHost host = new TestHost("model.zul");
        // Ann, Anna and Andy match "an", and nRows 2 keeps the first two, Ann and Anna.
        String reply = modelCommand(host, "$lsmc$", modelId(host, "names"), "\"value\":\"an\",\"nRows\":2");
        assertTrue(reply.contains("[\"$lsmc$\",{\"$id$\":") && reply.contains("\"$lc$\":[\"Ann\",\"Anna\"]}]"), reply);
        // a plain list that a converter turns into a sub-model: the combobox's rows for its text
        String redraw = host.redraw(host.root());
        assertTrue(redraw.contains("\"$lc$\":[\"Oslo\",\"Osaka\",\"Rome\"]"), redraw);
    }

    @Test
    void selectsSubModelItems() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        String redraw = host.redraw(host.root());
        String names = id(redraw, "\"names\":{\"$id$\":\"%s\"");
        String people = id(redraw, "\"people\":{\"$id$\":\"%s\"");
        // Bea's rendered "$id$" is the handle the command uses to name that bean row.
        String bea = id(redraw, "{\"$id$\":\"%s\",\"name\":\"Bea\"}");
        // A string row is named by its own value.
        assertEquals("[]", modelCommand(host, "$lsmsc$", names, "\"itemInfo\":\"Bob\",\"isSelected\":true"));
        assertEquals(Set.of("Bob"), vm.names.getSelection());

        // The second Person is found from its "$id$" and selected; isSelected false removes it
        // again.
        assertEquals("[]", modelCommand(host, "$lsmsc$", people, "\"itemInfo\":\"" + bea + "\",\"isSelected\":true"));
        assertEquals(Set.of(vm.people.get(1)), vm.people.getSelection());
        modelCommand(host, "$lsmsc$", people, "\"itemInfo\":\"" + bea + "\",\"isSelected\":false");
        assertTrue(vm.people.getSelection().isEmpty());
    }

    @Test
    void selectsTreePaths() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        String tree = modelId(host, "tree");
        // Each inner array is one path; [[1]] selects node b, and the next redraw marks b
        // "$selected$".
        assertEquals("[]", modelCommand(host, "$tmsc$", tree, "\"itemsPath\":[[1]]"));
        assertTrue(vm.tree.isPathSelected(new int[]{1}));
        assertTrue(host.redraw(host.root()).contains("\"data\":\"b\"},\"$selected$\":true"));
        // Sending no itemsPath clears the tree's selection.
        assertEquals("[]", modelCommand(host, "$tmsc$", tree, ""));
        assertFalse(vm.tree.isPathSelected(new int[]{1}));
    }

    @Test
    void pushesModelChanges() {
        TestHost host = new TestHost("model.zul");
        String tree = modelId(host, "tree");
        String added = host.command("add", "{}");
        assertTrue(added.contains(
                "[\"update@vm\",\"items\",{items:{totalSize: 51,\"$lc$\":[\"new\"," + quoted("i", 0, 8) + "]}}]"), added);
        // Removing "new" restores i0 to i9 and a total of 50.
        String removed = host.command("remove", "{}");
        assertTrue(removed.contains("{items:{totalSize: 50,\"$lc$\":[" + quoted("i", 0, 9) + "]}}"), removed);
        String selected = host.command("select", "{}");
        assertTrue(selected.contains("{items: {\"$sel$\":{") && selected.contains("\"$lc$\":[\"i3\"]"), selected);

        String node = host.command("addNode", "{}");
        assertTrue(node.contains("[\"update@vm\",\"tree\",{tree:{\"$id$\":\"" + tree + "\"")
                && node.contains("\"data\":\"c\""), node);
        String step = host.command("addStep", "{}");
        // The step model is pushed whole with its active index: 0 after addStep, 1 after activate.
        assertTrue(step.contains("{steps:{\"$id$\":") && step.contains("\"$lc$\":[\"one\",\"two\",\"three\"],\"$sel$\":[0]}"),
                step);
        step = host.command("activate", "{}");
        assertTrue(step.contains("\"$lc$\":[\"one\",\"two\",\"three\"],\"$sel$\":[1]}"), step);
    }

    @Test
    void pushesStepsAfterPassivation() {
        TestHost host = new TestHost("model.zul");
        host.redraw(host.root());
        // Passivating after the first render checks that the third step is still pushed
        // afterwards.
        host.engine.passivate(host.root());
        String step = host.command("addStep", "{}");
        assertTrue(step.contains("\"$lc$\":[\"one\",\"two\",\"three\"]"), step);
    }

    @Test
    void rebindsReplacedModel() {
        TestHost host = new TestHost("model.zul");
        host.redraw(host.root());
        String replaced = host.command("replace", "{}");
        // replace swaps in n0 to n11; the rebound listbox renders the first ten.
        assertTrue(replaced.contains("\"$lc$\":[" + quoted("n", 0, 9) + "]"), replaced);
        String both = host.command("addToBoth", "{}"); // the new model first, then the old one
        // Thirteen rows after n12, yet the first page is still n0 to n9.
        assertTrue(both.contains("{items:{totalSize: 13,\"$lc$\":[" + quoted("n", 0, 9) + "]}}"), both);

        Paging paging = (Paging) host.find("paged").getChildren().get(0);
        // Page 1 of 13 rows at ten a page holds n10, n11 and n12, read from the new model.
        String paged = host.send(paging, "onPaging", "{\"activePage\":1}");
        assertTrue(paged.contains("{items:{\"$lc$\":[" + quoted("n", 10, 12) + "]}}"), paged);
    }

    @Test
    void ignoresUnknownModelsAndRows() {
        TestHost host = new TestHost("model.zul");
        Vm vm = host.vm();
        String items = modelId(host, "items");
        // An id that names no model yields an empty reply.
        assertEquals("[]", modelCommand(host, "$odl$", "none", "\"offset\":0,\"limit\":5"));
        // "$gpoc$" sent to a list model rather than a groups model also yields an empty reply.
        assertEquals("[]", modelCommand(host, "$gpoc$", items, "\"referenceIndex\":1,\"open\":false"));
        vm.items.setMultiple(true);
        // null, -1 and 50 (one past i49) are skipped, leaving only index 2.
        modelCommand(host, "$lmsc$", items, "\"itemsIndex\":[null,2,-1,50]");
        assertEquals(Set.of("i2"), vm.items.getSelection());
    }
}
