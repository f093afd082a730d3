/*
 * Stand-in of the Paper server API for running the plugin without a server: one chunk's blocks
 * (16x16 columns over the world's height, in 16-high sections that stay null while all air). It is
 * also the ChunkData a generator fills, and it saves itself as a gzip file under region/.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.generator.ChunkGenerator;

final class SChunk implements Chunk, ChunkGenerator.ChunkData {
    private static final Material[] MATERIALS = Material.values();

    private final SWorld world;
    private final int x, z;
    private final char[][] sections;
    /** Changed since the last save (a new chunk counts as changed). */
    boolean dirty = true;

    SChunk(SWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        sections = new char[(world.getMaxHeight() - world.getMinHeight() + 15) >> 4][];
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    /**
     * Always empty in this stub, whereas a real chunk returns its block entities, such as chests.
     */
    @Override public BlockState[] getTileEntities() { return new BlockState[0]; }
    @Override public int getMinHeight() { return world.getMinHeight(); }
    public int getMaxHeight() { return world.getMaxHeight(); }

    /** The block at chunk-local x/z; air outside the height range. */
    public Material getType(int lx, int y, int lz) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return Material.VOID_AIR;
        }
        char[] section = sections[(y - getMinHeight()) >> 4];
        return section == null ? Material.AIR : MATERIALS[section[index(lx, y, lz)]];
    }

    @Override
    public void setBlock(int lx, int y, int lz, Material material) {
        if (lx < 0 || lx > 15 || lz < 0 || lz > 15 || y < getMinHeight() || y >= getMaxHeight()) {
            return;
        }
        int s = (y - getMinHeight()) >> 4;
        if (sections[s] == null) {
            if (material == Material.AIR) {
                return;
            }
            sections[s] = new char[4096];
        }
        sections[s][index(lx, y, lz)] = (char) material.ordinal();
        dirty = true;
    }

    @Override
    public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material) {
        for (int bx = Math.max(0, xMin); bx < Math.min(16, xMax); bx++) {
            for (int bz = Math.max(0, zMin); bz < Math.min(16, zMax); bz++) {
                for (int by = Math.max(getMinHeight(), yMin); by < Math.min(getMaxHeight(), yMax); by++) {
                    setBlock(bx, by, bz, material);
                }
            }
        }
    }

    private int index(int lx, int y, int lz) {
        return (((y - getMinHeight()) & 15) << 8) | (lz << 4) | lx;
    }

    /** Writes all blocks: a palette of material names, then each section's palette indices. */
    void save(Path file) throws IOException {
        List<Material> palette = new ArrayList<>();
        for (char[] section : sections) {
            for (int i = 0; section != null && i < section.length; i++) {
                if (!palette.contains(MATERIALS[section[i]])) {
                    palette.add(MATERIALS[section[i]]);
                }
            }
        }
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(palette.size());
            for (Material m : palette) {
                out.writeUTF(m.name());
            }
            out.writeInt(sections.length);
            for (char[] section : sections) {
                out.writeBoolean(section != null);
                for (int i = 0; section != null && i < section.length; i++) {
                    out.writeShort(palette.indexOf(MATERIALS[section[i]]));
                }
            }
        }
        dirty = false;
    }

    /** Reads a file written by save; unknown materials become air. */
    void load(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            Material[] palette = new Material[in.readInt()];
            for (int i = 0; i < palette.length; i++) {
                Material m = Material.matchMaterial(in.readUTF());
                palette[i] = m == null ? Material.AIR : m;
            }
            int count = in.readInt();
            for (int s = 0; s < count; s++) {
                if (!in.readBoolean()) {
                    continue;
                }
                char[] section = new char[4096];
                for (int i = 0; i < section.length; i++) {
                    section[i] = (char) palette[in.readShort()].ordinal();
                }
                if (s < sections.length) {
                    sections[s] = section;
                }
            }
        }
        dirty = false;
    }
}
