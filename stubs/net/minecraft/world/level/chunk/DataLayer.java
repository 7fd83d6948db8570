// Stand-in for Minecraft's DataLayer (the game is not rebuilt): a section's 16x16x16 light nibbles.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        this.data = data;
    }

    public int get(int x, int y, int z) {
        if (data == null) {
            return 0;
        }
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 0xF;
    }

    public byte[] getData() {
        if (data == null) {
            data = new byte[2048];
        }
        return data;
    }

    public boolean isEmpty() {
        return data == null;
    }
}
