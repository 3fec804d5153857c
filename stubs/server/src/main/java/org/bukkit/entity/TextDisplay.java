// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;

/**
 * Only keeps each setting in a field, unlike Paper, where these setters change the display entity
 * that clients render.
 */
public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private TextAlignment alignment = TextAlignment.CENTER;
    private int lineWidth = 200;
    private boolean defaultBackground, shadowed;
    private Color backgroundColor;

    public TextDisplay(Location location) { super(location); }

    @Override public EntityType getType() { return EntityType.TEXT_DISPLAY; }

    public Component text() { return text; }
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    public TextAlignment getAlignment() { return alignment; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int width) { this.lineWidth = width; }
    public boolean isDefaultBackground() { return defaultBackground; }
    public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color color) { this.backgroundColor = color; }
    public boolean isShadowed() { return shadowed; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
}
