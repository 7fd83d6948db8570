// Stand-in for Brigadier's CommandDispatcher: a plain command tree that merges registrations of the
// same literal and runs space-separated input against it.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> getRoot() {
        return root;
    }

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        // Each space-split token goes to the first accepting child, without backtracking;
        // Brigadier lets an argument type read past spaces and compares every matching branch.
        for (String token : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (child.getRequirement().test(source) && child.accepts(token, arguments)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incorrect argument at '" + token + "': " + input);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
