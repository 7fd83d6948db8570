// Stand-in for NeoForge's IPayloadContext: enqueueWork runs the task on the receiving side's
// main thread (here the client's: Minecraft.execute).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

public interface IPayloadContext {
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Minecraft.getInstance().execute(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }
}
