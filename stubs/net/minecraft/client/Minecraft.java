// Stand-in for Minecraft's client (the game itself is not rebuilt): the current screen,
// replaced by setScreen, which sizes and initialises the new screen and posts
// ScreenEvent.Init.Post as the game does; plus the client-side state CyneRa reads (level,
// player, game mode, hit result, renderers) held as plain fields, and its task executor.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final GameRenderer gameRenderer = new GameRenderer();
    public File gameDirectory = new File(".");
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final Thread gameThread = Thread.currentThread();
    /** Tasks handed to execute() from other threads, waiting for the (absent) game loop. */
    protected final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /** Cleared by stop(). */
    protected volatile boolean running = true;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 854, 480);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the client thread, else queues it for the client thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public void stop() {
        running = false;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
