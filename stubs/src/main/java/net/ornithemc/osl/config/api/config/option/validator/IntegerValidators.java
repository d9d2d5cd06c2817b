/* Stand-in for Ornithe OSL's config API (not served): integer validators. */
package net.ornithemc.osl.config.api.config.option.validator;

import java.util.function.Predicate;

public final class IntegerValidators {
    private IntegerValidators() {
    }

    public static Predicate<Integer> min(int min) {
        return value -> value >= min;
    }
}
