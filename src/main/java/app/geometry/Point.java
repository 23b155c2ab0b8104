package app.geometry;

import java.io.Serializable;

/**
 * A class defining a {@link Point} object which
 * can represent a point in a two-dimensional plane.
 *
 * @see Coordinates
 */
public class Point implements Coordinates, Serializable
{
    /**
     * Value defining the x coordinate of the point
     */
    private double xValue;

    /**
     * Value defining the y coordinate of the point
     */
    private double yValue;

    /**
     * Creates a point.
     *
     * @param x double value defining the x coordinate.
     * @param y double value defining the y coordinate.
     */
    public Point(double x, double y)
    {
        // Both values are stored as given, with no range check.
        this.xValue = x;
        this.yValue = y;
    }

    /**
     * Gets the x coordinate of the point
     *
     * @return a double value defining the x coordinate.
     */
    @Override
    public double getX()
    {
        // Returns the value given to the constructor.
        return this.xValue;
    }

    /**
     * Gets the y coordinate of the point
     *
     * @return a double value defining the y coordinate.
     */
    @Override
    public double getY()
    {
        return this.yValue;
    }

    @Override
    public String toString()
    {
        // Gives a form like "[1.5/2.0]", with x before the slash and y after it.
        return "[" + this.xValue + "/" + this.yValue + "]";
    }
}
