/*
 * getColorIndex and parse convert between a constant and the stored int through declaration order.
 * Reordering or inserting constants changes the colour of already saved vehicles, so new ones can
 * go only at the end.
 */
package br.com.alritor.tracker;

/**
 * Vehicle colours. The index is the value stored in Vehicle.color; each constant points to its
 * colour resource.
 */
public enum VehicleColor {
    GRAY(R.color.gray),
    BLACK(R.color.black),
    LIGHT_GRAY(R.color.light_gray),
    RED(R.color.red),
    BLUE(R.color.blue),
    BROWN(R.color.brown),
    YELLOW(R.color.yellow),
    GRASS(R.color.grass),
    VIOLET(R.color.violet),
    PINK(R.color.pink),
    DIRT(R.color.dirt),
    LIGHT_BROWN(R.color.light_brown);

    private final int colorId;

    VehicleColor(int colorId) {
        this.colorId = colorId;
    }

    public int getColorId() {
        return colorId;
    }

    public int getColorIndex() {
        return ordinal();
    }

    /** Maps a stored index back to its colour. */
    public static VehicleColor parse(int index) {
        // parse(3) gives RED; an index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        return values()[index];
    }
}
