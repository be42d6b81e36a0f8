// Stand-in for the Paper server API.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Has no getters, unlike Bukkit's class.
 */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }
}
