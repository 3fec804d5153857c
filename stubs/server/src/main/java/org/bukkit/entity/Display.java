// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The renderer side is held, not rendered. */
public abstract class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public static class Brightness {
        private final int blockLight, skyLight;

        /**
         * Takes any numbers here, while Bukkit's Brightness rejects a block or sky light level
         * outside 0 to 15 with IllegalArgumentException.
         */
        public Brightness(int blockLight, int skyLight) { this.blockLight = blockLight; this.skyLight = skyLight; }
    }

    private Transformation transformation =
        new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1f, 1f, 1f), new Quaternionf());
    private Brightness brightness;
    private Billboard billboard = Billboard.FIXED;
    private int interpolationDelay, interpolationDuration;

    protected Display(Location location) { super(location); }

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public Brightness getBrightness() { return brightness; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public int getInterpolationDelay() { return interpolationDelay; }
    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    public int getInterpolationDuration() { return interpolationDuration; }
    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
}
