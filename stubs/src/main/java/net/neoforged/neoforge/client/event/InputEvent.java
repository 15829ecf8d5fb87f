// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.InputEvent: keyboard and mouse input.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    /** A key was pressed, repeated or released: the GLFW key code and action (GLFW_PRESS...). */
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }
}
