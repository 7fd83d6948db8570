package dev.cynera.immersive_portals_sable.mixin;

import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the physics ticket manager accept every chunk the server already holds as fully loaded
 * ({@code getChunkNow} returns it) as loaded enough. Other chunks still decide as before.
 */
@Pseudo
@Mixin(value = PhysicsChunkTicketManager.class, remap = false)
public abstract class PhysicsChunkTicketLoadedMixin {

    @Inject(method = "isChunkLoadedEnough", at = @At("HEAD"), cancellable = true, require = 0)
    private static void mic$acceptFullyLoadedChunks(ServerLevel level, int x, int z,
                                                     CallbackInfoReturnable<Boolean> cir) {
        if (level.getChunkSource().getChunkNow(x, z) != null) {
            cir.setReturnValue(true);
        }
    }
}
