// Stand-in for Brigadier's RequiredArgumentBuilder: a node parsing one word with an ArgumentType.
package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Brigadier builders have no accepts: nodes parse a StringReader and the dispatcher records
     * syntax errors instead of returning false.
     */
    @Override
    public boolean accepts(String token, Map<String, Object> parsed) {
        try {
            parsed.put(name, type.parse(token));
            return true;
        } catch (CommandSyntaxException e) {
            return false;
        }
    }
}
