/* Stand-in for Ornithe OSL's config API (not served): an option holding a value (its default at first) checked by a validator; name and description are shown by a config screen, not here. */
package net.ornithemc.osl.config.api.config.option;

import java.util.function.Predicate;

public abstract class BaseOption<T> implements Option {
    private final Predicate<T> validator;
    private T value;

    protected BaseOption(String name, String description, T defaultValue, Predicate<T> validator) {
        this.validator = validator;
        this.value = defaultValue;
    }

    public T get() {
        return value;
    }

    /** sets the value unless the validator rejects it; answers whether it was set */
    public boolean set(T value) {
        if (value == null || (validator != null && !validator.test(value))) {
            return false;
        }
        this.value = value;
        return true;
    }
}
