// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Held for the renderer, which the stand-in does not have. */
public class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation; this.leftRotation = leftRotation; this.scale = scale; this.rightRotation = rightRotation;
    }

    public Vector3f getScale() { return scale; }
}
