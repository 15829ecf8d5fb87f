// The player at the game's screens, as the game's mouse and keyboard handlers pass the input to the open screen: the
// title screen, the mod list's Config button, a look at the open screen, clicks, slider drags, typing and Escape.
// A widget is named by its label as the player reads it (the language's text), or by its first words (before ": value").
package hostlauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

final class ScreenCommands {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final int MAX_STEPS = 60;

    private final HostLauncher launcher;
    private final Minecraft minecraft = Minecraft.getInstance();

    private ScreenCommands(HostLauncher launcher) {
        this.launcher = launcher;
    }

    static void add(HostLauncher launcher) {
        ScreenCommands screens = new ScreenCommands(launcher);
        launcher.command("title", "title   the game shows its title screen (what the mods add to it, or show in its place, appears)",
                args -> screens.title());
        launcher.command("modconfig", "modconfig [modid]   the Config button of the mod in the mod list (over the open screen): its config screen opens",
                screens::modConfig);
        launcher.command("screen", "screen   the open screen's title and its widgets: kind, label (and value), whether inactive or off the screen",
                args -> screens.describe());
        // A block's position is clicked in the world as before; anything else names a widget of the open screen.
        HostLauncher.Command blockClick = launcher.existingCommand("click");
        launcher.command("click", "click <x> <y> <z> [ticks]   the player holds left click on the block, bare-handed, for the ticks (1);"
                + " click <label> [#n]   the player clicks the widget of the open screen that reads label (the n-th of them), scrolling to it first",
                args -> {
                    if (blockClick != null && args.length >= 3 && Arrays.stream(args).allMatch(arg -> arg.matches("-?\\d+"))) {
                        blockClick.run(args);
                    } else {
                        screens.click(args);
                    }
                });
        launcher.command("slide", "slide <label> <value>   the player drags the slider that reads label until it reads value",
                args -> screens.slide(args));
        launcher.command("type", "type <label> <text>   the player clicks into the text box named label, clears it and types the text",
                args -> screens.type(args));
        launcher.command("scroll", "scroll <label> <notches>   the player turns the mouse wheel over the widget that reads label (down for positive notches)",
                args -> screens.scroll(args));
        launcher.command("close", "close   the player presses Escape at the open screen (back, or closed)", args -> screens.close());
    }

    private void title() {
        minecraft.setScreen(new TitleScreen());
        describe();
    }

    private void modConfig(String[] args) {
        ModContainer mod = ModList.get().getMods().stream()
                .filter(container -> args.length == 0 || container.getModId().equals(args[0])).findFirst().orElse(null);
        Optional<IConfigScreenFactory> factory = mod == null ? Optional.empty() : mod.getCustomExtension(IConfigScreenFactory.class);
        if (factory.isEmpty()) {
            out((mod == null ? "no mod " + args[0] : mod.getModId() + " has no config screen"));
            return;
        }
        minecraft.setScreen(factory.get().createScreen(mod, minecraft.screen));
        out("config screen of " + mod.getModId() + " opened");
        afterInput();
    }

    /** The screen is drawn once (a GUI frame: its layout, such as how far it scrolls, is worked out as it draws). */
    private void frame() {
        minecraft.runAllTasks();
        if (minecraft.screen != null) {
            // The screen is drawn with the mouse at -1, -1 and a partial tick of 0, so no widget
            // shows as hovered. The game draws each frame at the cursor's position.
            minecraft.screen.render(new GuiGraphics(minecraft), -1, -1, 0.0F);
        }
    }

    private void describe() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out("screen: none");
            return;
        }
        frame();
        out("screen: " + name(screen) + " \"" + screen.getTitle().getString() + "\"");
        List<AbstractWidget> widgets = widgets();
        for (AbstractWidget widget : widgets) {
            String label = label(widget);
            long same = widgets.stream().filter(other -> label(other).equals(label)).count();
            int index = widgets.stream().filter(other -> label(other).equals(label)).toList().indexOf(widget) + 1;
            StringBuilder line = new StringBuilder("  " + name(widget) + " \"" + label + "\"");
            if (same > 1) {
                line.append(" #").append(index);
            }
            if (widget instanceof EditBox box) {
                line.append(" = \"").append(box.getValue()).append('"');
            } else if (widget instanceof Checkbox checkbox) {
                line.append(checkbox.selected() ? " [x]" : " [ ]");
            }
            if (!widget.active) {
                line.append(" (inactive)");
            }
            if (!onScreen(widget)) {
                line.append(" (off the screen)");
            } else if (!reachable(widget)) {
                line.append(" (under another widget)");
            }
            out(line.toString());
        }
    }

    private void click(String[] args) {
        Target target = target(args, args.length);
        AbstractWidget widget = target == null ? null : reach(target);
        if (widget == null) {
            return;
        }
        String before = label(widget);
        Screen screen = minecraft.screen;
        press(widget, centreX(widget));
        out("clicked " + name(widget) + " \"" + before + "\"");
        // The widget there now (the same, or the one the screen rebuilt in its place).
        AbstractWidget clicked = widget;
        widgets().stream().filter(now -> minecraft.screen == screen && now.getX() == clicked.getX() && now.getY() == clicked.getY())
                .findFirst().filter(now -> !label(now).equals(before)).ifPresent(now -> out("it reads \"" + label(now) + "\""));
        afterInput();
    }

    private void slide(String[] args) {
        if (args.length < 2) {
            out("usage: slide <label> <value>");
            return;
        }
        double wanted = Double.parseDouble(args[args.length - 1]);
        Target target = target(args, args.length - 1);
        AbstractWidget widget = target == null ? null : reach(target);
        if (widget == null) {
            return;
        }
        if (widget instanceof AbstractButton || widget instanceof EditBox || reading(widget, target.label) == null) {
            out(name(widget) + " \"" + label(widget) + "\" is no slider");
            return;
        }
        // The player drags the knob, watching the label, until it reads the value (a slider's value grows to its right).
        double left = widget.getX();
        double right = widget.getX() + widget.getWidth();
        for (int step = 0; step < MAX_STEPS; step++) {
            double x = (left + right) / 2.0;
            // The knob moves by a click and release at each point tried, with no mouseDragged in
            // between. The game sends drag events as the mouse moves with the button held.
            press(widget, x);
            AbstractWidget moved = find(target);
            if (moved == null) {
                break;
            }
            widget = moved;
            String reading = reading(widget, target.label);
            double value = Double.parseDouble(reading);
            int decimals = reading.contains(".") ? reading.length() - reading.indexOf('.') - 1 : 0;
            if (Math.abs(value - wanted) <= 0.5 * Math.pow(10, -decimals)) {
                break;
            }
            if (value < wanted) {
                left = x;
            } else {
                right = x;
            }
        }
        out("slid " + name(widget) + " to \"" + label(widget) + "\"");
        afterInput();
    }

    private void type(String[] args) {
        // The longest leading words that name a text box are its label; the rest is the text.
        for (int split = args.length - 1; split >= 1; split--) {
            Target target = new Target(String.join(" ", Arrays.copyOfRange(args, 0, split)), 1);
            if (matches(target.label).stream().anyMatch(EditBox.class::isInstance)) {
                String text = String.join(" ", Arrays.copyOfRange(args, split, args.length));
                AbstractWidget widget = reach(target);
                if (widget == null) {
                    return;
                }
                press(widget, centreX(widget));
                Screen screen = minecraft.screen;
                // Keys are sent with scancode 0 and no modifiers, so a screen that reads the
                // scancode, Shift or Control sees none of them, unlike the game's keyboard
                // handler.
                screen.keyPressed(GLFW.GLFW_KEY_END, 0, 0);
                while (screen.getFocused() instanceof EditBox box && !box.getValue().isEmpty()) {
                    screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
                }
                text.chars().forEach(c -> screen.charTyped((char) c, 0));
                out("typed \"" + text + "\" into " + name(widget) + " \"" + target.label + "\""
                        + (screen.getFocused() instanceof EditBox box ? ": it holds \"" + box.getValue() + "\"" : ""));
                afterInput();
                return;
            }
        }
        out("no text box reads " + String.join(" ", args));
    }

    private void scroll(String[] args) {
        Target target = args.length < 2 ? null : target(args, args.length - 1);
        AbstractWidget widget = target == null ? null : find(target);
        if (widget == null) {
            out(args.length < 2 ? "usage: scroll <label> <notches>" : "no widget reads " + target.label);
            return;
        }
        frame();
        boolean used = minecraft.screen.mouseScrolled(centreX(widget), widget.getY() + widget.getHeight() / 2.0, 0.0,
                -Double.parseDouble(args[args.length - 1]));
        out("scrolled over " + name(widget) + " \"" + label(widget) + "\"" + (used ? "" : ", which did not use it"));
        afterInput();
    }

    private void close() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out("no screen is open");
            return;
        }
        boolean used = screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        out("escape at " + name(screen) + (used ? "" : ", which did not use it"));
        afterInput();
    }

    /** After the input the game goes on: the tasks queued meanwhile run, and a client tick. */
    private void afterInput() {
        ClientCommands.clientTick();
        Screen screen = minecraft.screen;
        out("screen: " + (screen == null ? "none" : name(screen) + " \"" + screen.getTitle().getString() + "\""));
    }

    private record Target(String label, int index) {
    }

    /** The label (and "#n") in the first {@code count} words. */
    private Target target(String[] args, int count) {
        if (minecraft.screen == null) {
            out("no screen is open");
            return null;
        }
        int index = 1;
        if (count > 1 && args[count - 1].matches("#\\d+")) {
            index = Integer.parseInt(args[count - 1].substring(1));
            count--;
        }
        if (count < 1) {
            out("name the widget by its label");
            return null;
        }
        return new Target(String.join(" ", Arrays.copyOfRange(args, 0, count)), index);
    }

    /** The widget, scrolled into the screen as the player scrolls to it. */
    private AbstractWidget reach(Target target) {
        AbstractWidget widget = find(target);
        if (widget == null) {
            int found = matches(target.label).size();
            out(found == 0 ? "no widget reads " + target.label : "only " + found + " widgets read " + target.label);
            return null;
        }
        for (int step = 0; step < MAX_STEPS && !reachable(widget); step++) {
            frame();
            int y = widget.getY() + widget.getHeight() / 2;
            minecraft.screen.mouseScrolled(centreX(widget), minecraft.screen.height / 2.0, 0.0, y < minecraft.screen.height / 2 ? 1.0 : -1.0);
            AbstractWidget moved = find(target);
            if (moved == null || moved.getY() == widget.getY()) {
                break;
            }
            widget = moved;
        }
        if (!reachable(widget)) {
            out(name(widget) + " \"" + label(widget) + "\" is out of reach, and scrolling does not bring it in");
            return null;
        }
        return widget;
    }

    private AbstractWidget find(Target target) {
        List<AbstractWidget> found = matches(target.label);
        return target.index <= found.size() ? found.get(target.index - 1) : null;
    }

    /** The widgets reading exactly the label, or else those whose label begins with it (then a sign or space, such as ": "). */
    private List<AbstractWidget> matches(String label) {
        String wanted = label.toLowerCase(Locale.ROOT);
        List<AbstractWidget> exact = new ArrayList<>();
        List<AbstractWidget> prefixed = new ArrayList<>();
        for (AbstractWidget widget : widgets()) {
            String text = label(widget).trim().toLowerCase(Locale.ROOT);
            if (text.equals(wanted)) {
                exact.add(widget);
            } else if (text.startsWith(wanted) && !Character.isLetterOrDigit(text.charAt(wanted.length()))) {
                prefixed.add(widget);
            }
        }
        return exact.isEmpty() ? prefixed : exact;
    }

    /** The number the slider shows after its name (and after the colon that follows it). */
    private static String reading(AbstractWidget widget, String name) {
        String text = label(widget).trim();
        String rest = text.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) ? text.substring(name.length()) : text;
        Matcher number = NUMBER.matcher(rest.substring(rest.indexOf(':') + 1));
        return number.find() ? number.group() : null;
    }

    private void press(AbstractWidget widget, double x) {
        double y = widget.getY() + widget.getHeight() / 2.0;
        // No mouseMoved comes before the click, while the game passes every cursor move to the
        // open screen.
        minecraft.screen.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        if (minecraft.screen != null) {
            minecraft.screen.mouseReleased(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        }
    }

    private List<AbstractWidget> widgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        if (minecraft.screen != null) {
            minecraft.screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                    .filter(widget -> widget.visible).forEach(widgets::add);
        }
        return widgets;
    }

    private boolean onScreen(AbstractWidget widget) {
        int y = widget.getY() + widget.getHeight() / 2;
        return y >= 0 && y < minecraft.screen.height;
    }

    /** On the screen, and the first of the screen's widgets to take a click at its middle (and, for a slider, at its ends). */
    private boolean reachable(AbstractWidget widget) {
        double y = widget.getY() + widget.getHeight() / 2.0;
        double[] xs = widget instanceof AbstractButton || widget instanceof EditBox ? new double[] {centreX(widget)}
                : new double[] {widget.getX() + 4.0, centreX(widget), widget.getX() + widget.getWidth() - 4.0};
        for (double x : xs) {
            GuiEventListener first = minecraft.screen.children().stream().filter(child -> child.isMouseOver(x, y))
                    .map(GuiEventListener.class::cast).findFirst().orElse(widget);
            if (first != widget) {
                return false;
            }
        }
        return onScreen(widget);
    }

    private static double centreX(AbstractWidget widget) {
        return widget.getX() + widget.getWidth() / 2.0;
    }

    /** The label as the player reads it: without its formatting codes. */
    private static String label(AbstractWidget widget) {
        return widget.getMessage().getString().replaceAll("\u00a7.", "");
    }

    /** The class's name (an anonymous widget goes by the class it extends). */
    private static String name(Object object) {
        Class<?> type = object.getClass();
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }

    private void out(String line) {
        launcher.out().println(line);
    }
}
