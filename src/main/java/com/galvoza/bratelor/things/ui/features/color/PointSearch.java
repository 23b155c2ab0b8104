/*
 * Moves a point that falls on a transparent pixel of the color picker onto its drawn area. A point
 * with a nonzero pixel is kept. Otherwise the search bisects the line toward the view center until
 * the two ends are at most 3 pixels apart.
 */
package com.galvoza.bratelor.things.ui.features.color;

import android.graphics.Point;

class PointSearch {

    // binary search between a point off the picker (a) and one on it (b) for the picker's edge
    private static Point findEdge(ColorPickerView colorPickerView, Point a, Point b){
        if(distance(a,b)<=3){
            // b only ever moves to a nonzero midpoint, so the result is such a point or the
            // starting center.
            return b;
        }
        else {
            Point m = midpoint(a,b);
            if(colorPickerView.getPixelColor(m.x, m.y) == 0){
                return findEdge(colorPickerView, m, b);
            }
            else {
                return findEdge(colorPickerView, a, m);
            }
        }
    }

    private static Point midpoint(Point a, Point b){
        return new Point((b.x + a.x)/2, (b.y + a.y)/2);
    }

    static Point findVisiblePoint(ColorPickerView colorPickerView, Point start){
        if(colorPickerView.getPixelColor(start.x, start.y) != 0){
            return start;
        }
        else {
            Point center = new Point(colorPickerView.getMeasuredWidth()/2, colorPickerView.getMeasuredHeight()/2);
            return findEdge(colorPickerView, start, center);
        }
    }

    private static int distance(Point a, Point b){
        // The cast truncates, so points 3.9 pixels apart count as 3 and end the search.
        return (int)Math.sqrt( (Math.abs(b.x-a.x) * Math.abs(b.x-a.x) + (Math.abs(b.y-a.y) * Math.abs(b.y-a.y))));
    }

}
