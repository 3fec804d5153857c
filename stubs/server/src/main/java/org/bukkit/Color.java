// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit;

public final class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromARGB(int argb) { return new Color(argb); }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }

    public int getAlpha() { return argb >>> 24; }
}
