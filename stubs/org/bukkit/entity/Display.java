// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public abstract class Display extends Entity {
    /**
     * Paper's Billboard also has FIXED, VERTICAL and HORIZONTAL.
     */
    public enum Billboard { CENTER }

    private Billboard billboard;
    private Transformation transformation;

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
}
