/* Stand-in for Ornithe OSL's config API (not served): a integer option. */
package net.ornithemc.osl.config.api.config.option;

import java.util.function.Predicate;

public class IntegerOption extends BaseOption<Integer> {
    public IntegerOption(String name, String description, Integer defaultValue) {
        this(name, description, defaultValue, null);
    }

    public IntegerOption(String name, String description, Integer defaultValue, Predicate<Integer> validator) {
        super(name, description, defaultValue, validator);
    }
}
