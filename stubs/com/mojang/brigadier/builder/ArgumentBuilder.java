// Stand-in for Brigadier's ArgumentBuilder: here the builder is also the tree node (children,
// command, requirement).
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    /** Node name: a literal's text or an argument's name. */
    public abstract String getName();

    /** Whether this node takes the token; an argument node also stores its parsed value. */
    public abstract boolean accepts(String token, Map<String, Object> parsed);

    public T then(ArgumentBuilder<S, ?> argument) {
        for (ArgumentBuilder<S, ?> existing : arguments) {
            if (existing.getClass() == argument.getClass() && existing.getName().equals(argument.getName())) {
                existing.mergeFrom(argument);
                return getThis();
            }
        }
        arguments.add(argument);
        return getThis();
    }

    private void mergeFrom(ArgumentBuilder<S, ?> other) {
        if (other.command != null) {
            command = other.command;
        }
        for (ArgumentBuilder<S, ?> child : other.arguments) {
            then(child);
        }
    }

    public Collection<ArgumentBuilder<S, ?>> getArguments() {
        return arguments;
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }
}
