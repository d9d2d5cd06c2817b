/* Stand-in for Ornithe OSL's config API (not served): an option holding a value checked by a validator. */
package net.ornithemc.osl.config.api.config.option;

import java.util.function.Predicate;

public abstract class BaseOption<T> implements Option {
    private final String name;
    private final String description;
    private final T defaultValue;
    private final Predicate<T> validator;
    private T value;

    protected BaseOption(String name, String description, T defaultValue, Predicate<T> validator) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.validator = validator;
        this.value = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public T getDefault() {
        return defaultValue;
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
