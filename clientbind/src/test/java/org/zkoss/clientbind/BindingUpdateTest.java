/*
 * Runs client commands through a TestHost built on upd.zul and checks both the reply JSON and the
 * view model's fields afterwards. The constructor redraws the root first, then reads the ids of
 * the view model and its person from the same composer, and the send helper substitutes those ids
 * and component uuids into argument templates. The update helper wraps a single property write in
 * the $ubd$ shape. Each test starts from a fresh host and view model, so values changed in one
 * test do not carry over to another.
 */
package org.zkoss.clientbind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.ConstructorProperties;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.zkoss.bind.Converter;
import org.zkoss.bind.ValidationContext;
import org.zkoss.bind.Validator;
import org.zkoss.bind.annotation.DependsOn;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.validator.AbstractValidator;
import org.zkoss.clientbind.converter.EncodedURLConverter;
import org.zkoss.clientbind.ui.GsonConverter;
import org.zkoss.zul.ListModelList;

/** $ubc$ (with converters, validation, notify changes), $vbc$, $rcvmc$, $rec$, $rcc$ and $fsc$. */
class BindingUpdateTest {
    public static class Person {
        public String name;

        public Person() {
        }

        Person(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /** A bean built through its constructor. */
    public static class Point {
        private final int x, y;

        @ConstructorProperties({"x", "y"})
        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() { return x; }
        public int getY() { return y; }
    }

    public static class Vm {
        /**
         * The tests rely on these starting values: a rejected update leaves name as "Ann", and
         * first with last gives full as "A Doe".
         */
        public String name = "Ann", first = "A", last = "Doe";
        public int age;
        public float rate;
        public LocalDate day;
        public Point point;
        /**
         * The list starts as [1]; savesForm replaces it with [3].
         */
        public ListModelList<Integer> list = new ListModelList<>(List.of(1));
        /**
         * born starts as null, and since starts at a fixed instant so that the time-converter test
         * has a date part to keep.
         */
        public Date born, since = new Date(1700000000000L);
        public Object picked;
        /**
         * These two fields are final with no setter, so the tests change their contents rather
         * than replacing them.
         */
        public final Person person = new Person("Cy");
        public final Map<String, String> tags = new HashMap<>(Map.of("color", "red"));

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public float getRate() { return rate; }
        public void setRate(float rate) { this.rate = rate; }
        public LocalDate getDay() { return day; }
        public void setDay(LocalDate day) { this.day = day; }
        public Point getPoint() { return point; }
        public void setPoint(Point point) { this.point = point; }
        public ListModelList<Integer> getList() { return list; }
        public void setList(ListModelList<Integer> list) { this.list = list; }
        public Date getBorn() { return born; }
        public void setBorn(Date born) { this.born = born; }
        public Date getSince() { return since; }
        public void setSince(Date since) { this.since = since; }
        public Object getPicked() { return picked; }
        public void setPicked(Object picked) { this.picked = picked; }
        public Person getPerson() { return person; }
        public Map<String, String> getTags() { return tags; }
        public String getFirst() { return first; }
        @NotifyChange({"full", "initial"})
        public void setFirst(String first) { this.first = first; }
        public String getInitial() { return first.substring(0, 1); }
        public String getLast() { return last; }
        public void setLast(String last) { this.last = last; }
        @DependsOn({"first", "last"})
        public String getFull() { return first + " " + last; }
        /**
         * The tests refer to these converters by the expressions vm.gson and vm.url.
         */
        public Converter getGson() { return new GsonConverter(); }
        public Converter getUrl() { return new EncodedURLConverter(); }

        /** Rejects the name "bad" (of a text, or of a person's form). */
        public Validator getNameValidator() {
            return new AbstractValidator() {
                public void validate(ValidationContext ctx) {
                    Object value = ctx.getProperty().getValue();
                    // A form's value is a Person and a text's value is a String; in either case
                    // the name is what gets compared with "bad".
                    if ("bad".equals(value instanceof Person ? ((Person) value).getName() : value)) {
                        addInvalidMessage(ctx, "bad name");
                    }
                }
            };
        }
    }

    private final TestHost host = new TestHost("upd.zul");
    private final Vm vm = host.vm();
    private final String vmId, personId;

    BindingUpdateTest() {
        // The ids are read after the redraw and from the same composer, so they match the ids the
        // client was sent.
        host.redraw(host.root()); // the client gets the beans and their ids
        vmId = host.composer(host.root()).getBeanUid(vm);
        personId = host.composer(host.root()).getBeanUid(vm.person);
    }

    /** Sends args written with ' for ", ` for ', #vm / #p for the ids of the view model / person, #x for uuid of x. */
    private String send(String cmd, String args) {
        // Each of #name, #born and #at becomes the uuid of the component with that id.
        for (String id : new String[]{"name", "born", "at"}) {
            args = args.replace("#" + id, host.find(id).getUuid());
        }
        // The quote swaps come last, with ' turned into " before ` is turned into ', so a ` in a
        // template becomes a literal ' inside a JSON string; for example, '`formattedDate`'
        // becomes "'formattedDate'". Doing the swaps in the other order would turn those quotes
        // into " as well.
        return host.command(cmd, args.replace("#vm", vmId).replace("#p", personId).replace('\'', '"').replace('`', '\''));
    }

    private String update(String prop, String value, String more) {
        // For example, update("name", "'Bob'", "") sends
        // {"$ubd$":{"$id$":vmId,"prop":"name","value":"Bob"},"baseId":vmId}.
        return send("$ubc$", "{'$ubd$':{'$id$':'#vm','prop':'" + prop + "','value':" + value + "},'baseId':'#vm'" + more + "}");
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts; for
        // example, "a,b," split on "," gives 3 pieces, which means 2 matches. Pattern.quote is
        // needed because the parts contain regex characters such as $ and [.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void updatesThroughSetter() {
        assertEquals("[{'kind':'clientCommand','uuid':'d0_1','data':['$ubc$','Bob']}]".replace('\'', '"'),
                update("name", "'Bob'", ""));
        assertEquals("Bob", vm.name);
        // a date in the shape the client has it (small millis too) is coerced to the setter's type
        update("born", "{'_@t':'date','_@n':86400000}", "");
        assertEquals(new Date(86400000L), vm.born);
        update("rate", "2.5", ""); // a decimal for a float
        assertEquals(2.5f, vm.rate);
        update("point", "{'x':1,'y':2}", ""); // a bean without a default constructor keeps its values
        assertEquals(List.of(1, 2), List.of(vm.point.getX(), vm.point.getY()));
        // In New York, UTC midnight on 2 January 1970 is still 1 January, so getting LocalDate
        // 1970-01-02 shows that the UTC reading is used. The finally block restores the zone for
        // other tests.
        TimeZone zone = TimeZone.getDefault(); // a local date is sent as UTC midnight, whatever the server's zone
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            update("day", "{'_@t':'date$ld','_@n':86400000}", "");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(LocalDate.of(1970, 1, 2), vm.day);
    }

    @Test
    void updatesWithoutCachedBean() { // no bean id: the expression is set
        // This message has no $id$ and no baseId, so the value is written through the 'ex'
        // expression instead.
        send("$ubc$", "{'$ubd$':{'prop':'name','value':'Yo'},'ex':'vm.name'}");
        assertTrue(send("$rec$", "{'ex':'vm.name'}").contains("\"$rec$\",\"Yo\""));
        send("$ubc$", "{'$ubd$':{'prop':'age','value':5},'ex':'vm.age'}");
        assertEquals(5, vm.age);
    }

    @Test
    void convertsBeforeSetting() {
        // The formattedDate converter receives the component's uuid, and the reply echoes the date
        // back in the client's shape, with its millis under _@n.
        String reply = update("born", "1600000000000", ",'cv':'`formattedDate`','cvp':{'format':'`yyyy-MM-dd`'},'uuid':'#born'");
        assertEquals(new Date(1600000000000L), vm.born); // milliseconds for a datebox are a Date
        assertTrue(reply.contains("\"_@n\":1600000000000"), reply);
        // a time keeps the date it had
        Date day = vm.since;
        update("since", "1600000000000", ",'cv':'`formattedTime`','cvp':{},'uuid':'#at'");
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm:ss");
        assertEquals(date.format(day), date.format(vm.since));
        // born was set from 1600000000000 above and since received the same millis, so their times
        // of day must agree.
        assertEquals(time.format(vm.born), time.format(vm.since));
        update("since", "null", ",'cv':'`formattedTime`','cvp':{},'uuid':'#at'"); // a cleared time
        assertNull(vm.since);
        // a bean the client has, by its id
        update("picked", "{'$id$':'#p'}", ",'cv':'vm.gson','cvp':{},'uuid':'" + host.root().getUuid() + "'");
        // The client refers to the person by its id, and the converter hands back the cached
        // instance itself, not a copy.
        assertSame(vm.person, vm.picked);
    }

    @Test
    void updatesBracketPath() {
        // The ` marks become ', so the path sent is tags['color'].
        assertTrue(update("tags[`color`]", "'blue'", "").contains("\"$ubc$\",\"blue\""));
        assertEquals(Map.of("color", "blue"), vm.tags);
    }

    @Test
    void notifiesChangesOncePerRequest() {
        String reply = update("first", "'Z'", ""); // @NotifyChange, and full depends on first
        // Setting first both notifies and is a dependency of full, yet update@vm for full must
        // appear exactly once in the reply.
        assertTrue(reply.contains("{\"$ubd$\":false}") && reply.contains("{initial:\"Z\"}"), reply);
        assertEquals(1, count(reply, "\"update@vm\",\"full\""), reply);
        assertTrue(reply.contains("{full:\"Z Doe\"}"), reply);
        // last has no @NotifyChange, so full is refreshed through @DependsOn alone.
        reply = update("last", "'Roe'", ""); // only @DependsOn
        assertTrue(reply.contains("\"$ubc$\",\"Roe\"") && reply.contains("{full:\"Z Roe\"}"), reply);
    }

    @Test
    void validatesUpdate() {
        // $vbd$ maps a field to its validator expressions, and $vbp$ names the component and the
        // field being validated.
        String validator = ",'$vbd$':{'value':['vm.nameValidator']},'$vbp$':{'uuid':'#name','field':'value'}";
        String reply = update("name", "'bad'", validator);
        // A rejected value leaves the field unchanged, and the reply carries {"$ubd$":false}
        // instead of the value.
        assertEquals("Ann", vm.name);
        assertTrue(reply.contains("\"$ubc$\",{\"$ubd$\":false}"), reply);
        // The key is null because the validator adds its message without one.
        assertTrue(reply.contains("\"update@vmsg\",\"vmsgs\",[{\"uuid\":\"" + host.find("name").getUuid()
                + "\",\"attr\":\"value\",\"key\":null,\"messages\":[\"bad name\"]}]"), reply);
        reply = update("name", "'Dan'", validator);
        assertEquals("Dan", vm.name);
        // A valid update clears the earlier message, so the client gets an empty array.
        assertTrue(reply.contains("\"update@vmsg\",\"vmsgs\",[]") && reply.contains("\"$ubc$\",\"Dan\""), reply);
    }

    @Test
    void validatesWithoutSetting() {
        // The %s is filled in with the value to validate.
        String args = "{'$id$':'#vm','prop':'name','value':'%s','$vbd$':{'value':['vm.nameValidator']},"
                + "'$vbp$':{'uuid':'#name','field':'value'}}";
        String reply = send("$vbc$", String.format(args, "bad"));
        assertTrue(reply.contains("\"$vbc$\",false") && reply.contains("[\"bad name\"]"), reply);
        assertTrue(send("$vbc$", String.format(args, "Eve")).contains("\"$vbc$\",true"));
        // $vbc$ only validates, so name keeps its starting value even after a valid check.
        assertEquals("Ann", vm.name);
    }

    @Test
    void clearsValidationMessages() {
        // messages of a component, and of a widget that lives only on the client
        for (String uuid : new String[]{"#name", "w9"}) {
            send("$vbc$", "{'$id$':'#vm','prop':'name','value':'bad','$vbd$':{'value':['vm.nameValidator']},"
                    + "'$vbp$':{'uuid':'" + uuid + "','field':'value'}}");
        }
        // Clearing #name leaves only w9's entry, and clearing w9 then leaves none.
        String reply = send("$rcvmc$", "{'uuid':'#name','prop':'value'}");
        assertTrue(reply.contains("\"update@vmsg\",\"vmsgs\",[{\"uuid\":\"w9\""), reply);
        assertTrue(send("$rcvmc$", "{'uuid':'w9','prop':'value'}").contains("\"update@vmsg\",\"vmsgs\",[]"));
    }

    @Test
    void evaluatesRemoteExpression() {
        assertTrue(send("$rec$", "{'ex':'vm.person'}")
                .contains("\"$rec$\",{\"$id$\":\"" + personId + "\",\"name\":\"Cy\"}"));
        // A property the view model does not have makes the evaluation throw rather than return
        // null.
        assertThrows(RuntimeException.class, () -> send("$rec$", "{'ex':'vm.missing'}"));
    }

    @Test
    void convertsRemotely() {
        String args = "{'cv':'vm.url','value':'%s','uuid':'w9','cvp':{}}";
        // A path starting with ~./ is mapped under /zkres/, while a plain path is returned
        // unchanged.
        assertTrue(send("$rcc$", String.format(args, "~./img/a.png")).contains("\"$rcc$\",\"/zkres/img/a.png\""));
        assertTrue(send("$rcc$", String.format(args, "/img/a.png")).contains("\"$rcc$\",\"/img/a.png\""));
    }

    @Test
    void savesForm() {
        // '#p$$' becomes the person's id followed by $$, which marks the form of that person; its
        // validators come under $vsfb$.
        String args = "{'$id$':'#p$$','value':{'name':'%s'},'$vsfb$':{'value':['vm.nameValidator']},"
                + "'$vbcp$':{'uuid':'#name','field':'value'}}";
        String reply = send("$fsc$", String.format(args, "bad"));
        // A form that fails validation leaves the person unchanged.
        assertEquals("Cy", vm.person.name);
        assertTrue(reply.contains("\"$fsc$\",false") && reply.contains("[\"bad name\"]"), reply);
        reply = send("$fsc$", String.format(args, "Eve"));
        assertEquals("Eve", vm.person.name);
        // After a successful save, the person is sent again in full under update@vm with the path
        // ".".
        assertTrue(reply.contains("\"$fsc$\",true") && reply.contains("\"update@vm\",\".\",{\"$id$\":\"" + personId
                + "\",\"name\":\"Eve\"}"), reply);
        // a model in the shape the client has it, then another value
        send("$fsc$", "{'$id$':'#vm$$','value':{'list':{'$id$':'m','$lc$':[3],'$sel$':[],'totalSize':1},'name':'Flo'}}");
        // The model was sent in the client's shape, and only its $lc$ array became the list's
        // contents.
        assertEquals(List.of(3), vm.list);
        assertEquals("Flo", vm.name);
    }
}
