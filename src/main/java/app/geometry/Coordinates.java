package app.geometry;

/**
 * Defines a {@link Coordinates} interface which is used to
 * indicate a point in a two-dimensional plane.
 */
public interface Coordinates extends com.jjoe64.graphview.series.DataPointInterface
{
    /**
     * This method is used to get the x coordinate of the point.
     *
     * @return A double value defining the x coordinate in plane.
     */
    double getX();

    /**
     * This method is used to get the y coordinate of the point.
     *
     * @return A double value defining the y coordinate in plane.
     */
    double getY();
}
