/* Stand-in for Ornithe OSL's config API (not served): a boolean option. */
package net.ornithemc.osl.config.api.config.option;

import java.util.function.Predicate;

public class BooleanOption extends BaseOption<Boolean> {
    public BooleanOption(String name, String description, Boolean defaultValue) {
        this(name, description, defaultValue, null);
    }

    public BooleanOption(String name, String description, Boolean defaultValue, Predicate<Boolean> validator) {
        super(name, description, defaultValue, validator);
    }
}
