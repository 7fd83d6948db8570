// Stand-in for Minecraft's ArmorStand (the game is not rebuilt): only the members CyneRa calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(null, level);
        this.width = 0.5F;
        this.height = 1.975F;
        setPos(x, y, z);
    }
}
