package org.zkoss.clientbind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.zkoss.bind.annotation.AfterCompose;
import org.zkoss.bind.annotation.Init;

class ViewModelTest {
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

    @Test
    void bindsPage() {
        TestHost host = new TestHost("bind.zul");
        Vm vm = host.vm();
        assertEquals("Ann", vm.name);
        assertTrue(vm.composed);
        assertTrue(host.redraw(host.root()).contains("\"name\":\"Ann\""), host.redraw(host.root()));
    }
}
