// Stand-in for Brigadier's DoubleArgumentType: a double within [minimum, maximum].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String token) throws CommandSyntaxException {
        double value;
        try {
            // Unlike Brigadier's reader, this also takes 1e3, Infinity and NaN; every comparison
            // with NaN is false, so NaN is returned.
            value = Double.parseDouble(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number, got '" + token + "'");
        }
        if (value < minimum || value > maximum) {
            throw new CommandSyntaxException("Value " + value + " is outside " + minimum + ".." + maximum);
        }
        return value;
    }
}
