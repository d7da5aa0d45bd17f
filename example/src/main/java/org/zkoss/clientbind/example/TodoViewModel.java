/*
 * Keeps a to-do list with a title and items; init fills two entries, and getCount derives the
 * count from the list's size. add and remove change items and notify count, because no field holds
 * it. They are the only commands listed in @ToServerCommand.
 */
package org.zkoss.clientbind.example;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.zul.ListModelList;

/** The sample page's view model: a to-do list. */
@ToServerCommand({"add", "remove"})
public class TodoViewModel {
    private String title;
    private ListModelList<String> items;

    @Init
    public void init() {
        title = "To do";
        items = new ListModelList<>(new String[]{"Write the page", "Bind it"});
    }

    @Command
    @NotifyChange("count")
    public void add(@BindingParam("text") String text) {
        items.add(text);
    }

    @Command
    @NotifyChange("count")
    public void remove(@BindingParam("index") int index) {
        // The index is a position in the list, not a value; an index outside the list makes the
        // call throw.
        items.remove(index);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ListModelList<String> getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }
}
