/* Stand-in for Ornithe OSL's config API (not served): a float option. */
package net.ornithemc.osl.config.api.config.option;

import java.util.function.Predicate;

public class FloatOption extends BaseOption<Float> {
    public FloatOption(String name, String description, Float defaultValue) {
        this(name, description, defaultValue, null);
    }

    public FloatOption(String name, String description, Float defaultValue, Predicate<Float> validator) {
        super(name, description, defaultValue, validator);
    }
}
