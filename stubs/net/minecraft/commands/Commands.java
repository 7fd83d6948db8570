// Stand-in for Minecraft's Commands: the server's command dispatcher (the game's save-all, then
// the mods' through RegisterCommandsEvent, when built) and its builder helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** As the server builds its commands: the game's own (here {@code save-all [flush]}), then, through NeoForge, the mods'. */
    public Commands() {
        dispatcher.register(literal("save-all").requires(source -> source.hasPermission(4))
                .executes(context -> saveAll(context.getSource(), false))
                .then(literal("flush").executes(context -> saveAll(context.getSource(), true))));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private static int saveAll(CommandSourceStack source, boolean flush) {
        source.sendSuccess(() -> Component.literal("Saving the game (this may take a moment!)"), false);
        // Unlike the game, this passes false for the first argument, which suppresses the save
        // log, and drops the boolean result, so a failed save still reports "Saved the game" and
        // returns 1.
        source.getServer().saveEverything(false, flush, true);
        source.sendSuccess(() -> Component.literal("Saved the game"), false);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            // Only CommandSyntaxException is caught in this stub; any other exception from a
            // command reaches the caller, whereas the game reports it to the source as a failed
            // command.
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
