// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.ScreenEvent: posted as screens open and are
// set up.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen is being set up; listeners added here are added to the screen afterwards. */
    public abstract static class Init extends ScreenEvent {
        private final List<GuiEventListener> listeners = new ArrayList<>();

        protected Init(Screen screen) {
            super(screen);
        }

        public void addListener(GuiEventListener listener) {
            listeners.add(listener);
        }

        public List<GuiEventListener> getListenersList() {
            return listeners;
        }

        /** Posted after the screen's own widgets were made. */
        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }

    /** A screen is about to open; a listener may open another one in its place. */
    public static class Opening extends ScreenEvent {
        /**
         * This Opening cannot be cancelled, unlike NeoForge's, where cancelling it keeps the
         * screen closed.
         */
        private Screen newScreen;

        public Opening(Screen screen) {
            super(screen);
            this.newScreen = screen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }
}
