/*
 * Stand-in for the config screen of the maker's config library (the game and library are not rebuilt):
 * the `config <id> [<path> <value>]` action for the library's configs, and `toggles` for the mod list.
 */
package net.minecraft.client.main;

import java.util.Arrays;
import java.util.Map;

import kotlin.Pair;
import org.melmevik.oneconfig.api.config.v1.Config;
import org.melmevik.oneconfig.api.config.v1.ConfigJson;
import org.melmevik.oneconfig.api.config.v1.Node;
import org.melmevik.oneconfig.api.config.v1.Property;
import org.melmevik.oneconfig.api.config.v1.Tree;
import org.melmevik.oneconfig.api.toggle.v1.ModToggle;
import org.melmevik.oneconfig.api.ui.v1.ModToggles;

public final class ConfigActions {
    private ConfigActions() {
    }

    static void register() {
        Main.CONFIGS.add(ConfigActions::config);
        Main.ACTIONS.put("toggles", a -> {
            for (Map.Entry<String, ModToggle> e : ModToggles.TOGGLES.entrySet()) {
                Main.out.println("toggle " + e.getKey() + " " + (e.getValue().isEnabled() ? "on" : "off"));
            }
        });
    }

    /** lists the settings, or sets one as the screen's control would: not while it is disabled or hidden, nor past a slider's ends */
    private static boolean config(String name, String[] args) throws Exception {
        Config config = Config.find(name);
        if (config == null) {
            return false;
        }
        config.preload();
        Tree tree = config.makeTree();
        if (args.length == 0) {
            for (Pair<String, Property<?>> entry : tree.properties("")) {
                Property<?> p = entry.getSecond();
                String state = p.isHidden() ? " [hidden]" : p.getDisplay() == Property.Display.DISABLED ? " [disabled]" : "";
                String value = p.getType() == Void.class ? "(button)" : ConfigJson.INSTANCE.show(p.get());
                Main.out.println(entry.getFirst() + " = " + value + state);
            }
            return true;
        }
        String path = args[0];
        Node node = tree.find(path);
        if (!(node instanceof Property<?> p)) {
            Main.out.println("no setting " + path + " in " + config.getId());
            return true;
        }
        if (p.isHidden() || p.getDisplay() != Property.Display.SHOWN) {
            Main.out.println(path + " is " + (p.isHidden() ? "hidden" : "disabled") + "; not set");
            return true;
        }
        if (p.getType() == Void.class) {
            if (p.getMetadata("runnable") instanceof Runnable r) {
                r.run();
                Main.out.println("pressed " + path);
            } else {
                Main.out.println(path + " has no value");
            }
            return true;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        Object value = ConfigJson.INSTANCE.parse(p.getType(), text);
        // a slider can't go past its ends
        boolean outside = value instanceof Number n && p.getMetadata("min") instanceof Number min && p.getMetadata("max") instanceof Number max
                && (n.doubleValue() < min.doubleValue() || n.doubleValue() > max.doubleValue());
        if (outside || !ConfigJson.INSTANCE.setAny(p, value)) {
            Main.out.println(path + " refused " + text);
            return true;
        }
        config.save();
        Main.out.println(path + " = " + ConfigJson.INSTANCE.show(p.get()));
        return true;
    }
}
