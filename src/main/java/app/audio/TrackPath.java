/*
 * Holds a closed loop of fixed-point x,y points read from a .spl resource and answers geometric
 * queries about it. It finds the point nearest a location and where a given line segment crosses
 * one of the loop's segments. findNearest stores its result in nearestIndex, and later findNearest
 * calls and project search only a small window around that index. findNearest should therefore run
 * before project, and resetNearest forces the next search to scan every point. move shifts every
 * point sideways from its segment.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TrackPath
{
/**
 * Base sideways distance per move call, in FixedMath fixed point.
 */
private static final int step = FixedMath.floatToFixed(0.05f);
private int[][] points;
/**
 * Scratch values for computeIntersection: the query segment (segX1,segY1) to (segX2,segY2) and the
 * path segment (prevX,prevY) to (curX,curY).
 */
private int segX1;
private int segX2;
private int prevX;
private int curX;
private int segY1;
private int segY2;
private int prevY;
private int curY;
/**
 * Set by computeIntersection: segmentFraction is the crossing position along the query segment and
 * lateralOffset the position along the path segment, both as fixed-point fractions.
 */
private int segmentFraction;
private int lateralOffset;
private int denominator;

/**
 * Last findNearest result, -1 until a scan has run; also the anchor of the search window in
 * project.
 */
private int nearestIndex;
private int pathType;
public int pointCount;

/**
 * Reads a short holding twice the point count (200 gives 100 points), then one int x and one int y
 * per point. Read errors are swallowed. An early failure leaves pointCount 0; a later one leaves
 * the unread points at 0.
 */
public TrackPath(String filename, int pathType)
{
    this.pathType = pathType;
    nearestIndex = -1;
    InputStream stream = null;
    DataInputStream data = null;
    try
    {
        stream = Text.openStream("/" + filename + ".spl");
        data = new DataInputStream(stream);
        pointCount = data.readShort() / 2;
        points = new int[pointCount][2];
        for (int i = 0; i < pointCount; i++)
        {
            points[i][0] = data.readInt();
            points[i][1] = data.readInt();
        }
    }
    catch (IOException err)
    {
    }
    catch (Exception err)
    {
    }
    finally
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Exception exe)
        {
        }
    }
}

public final void move(int offset)
{
    int amount = FixedMath.divFixed(step + offset, 8192);
    shiftPoints(amount);
}

/**
 * Returns the index of the point with the smallest squared distance. With no previous result or
 * fewer than 5 points, all points are scanned. Otherwise a window is walked backwards with
 * wrap-around: 3 points from nearestIndex+1 for pathType 9, else 7 from nearestIndex+3. With 100
 * points and a previous index of 98, the 7-point window checks 1, 0, 99, 98, 97, 96, 95.
 */
public final int findNearest(int locX, int locY)
{
    if (pointCount == 0)
    {
        return 0;
    }
    int shortestDist;
    if (nearestIndex != -1 && pointCount >= 5)
    {
        shortestDist = Integer.MAX_VALUE;
        int startIndex;
        int scanCount;
        if (pathType == 9)
        {
            startIndex = nearestIndex + 1;
            scanCount = 3;
        }
        else
        {
            startIndex = nearestIndex + 3;
            scanCount = 7;
        }
        if (startIndex >= pointCount)
        {
            startIndex -= pointCount;
        }
        for (int k = scanCount; k > 0; k--)
        {
            if (startIndex < pointCount)
            {
                int pointDist = squaredLength(locX - points[startIndex][0], locY - points[startIndex][1]);
                if (pointDist > 0 && pointDist < shortestDist)
                {
                    shortestDist = pointDist;
                    nearestIndex = startIndex;
                }
                startIndex--;
                if (startIndex < 0)
                {
                    startIndex = pointCount - 1;
                }
            }
        }
    }
    else
    {
        shortestDist = Integer.MAX_VALUE;
        for (int i = pointCount - 1; i >= 0; i--)
        {
            int pointDist = squaredLength(locX - points[i][0], locY - points[i][1]);
            if (pointDist >= 0 && pointDist < shortestDist)
            {
                shortestDist = pointDist;
                nearestIndex = i;
            }
        }
    }
    return nearestIndex;
}

public final void resetNearest()
{
    nearestIndex = -1;
}

/**
 * Walks five path segments backwards, starting with the segment that ends at nearestIndex+3, and
 * stops at the first one the query segment crosses. With storeResult, result receives 10 ints: the
 * crossing point, the query start, the path point ending the crossed segment, its side and
 * direction angles, and both point indices.
 */
public final boolean project(int[] segment, boolean storeResult, int[] result)
{
    int i = (nearestIndex + 3) % points.length;
    int j = 0;
    boolean found = false;
    segX1 = segment[0];
    segX2 = segment[2];
    segY1 = segment[1];
    segY2 = segment[3];
    for (int k = 4; k >= 0; k--)
    {
        j = i - 1;
        if (j < 0)
        {
            j = pointCount - 1;
        }
        prevX = points[j][0];
        prevY = points[j][1];
        curX = points[i][0];
        curY = points[i][1];
        // Both fractions must lie from 0 to 4096, the fixed-point range in which the crossing
        // falls within both segments; parallel segments are skipped.
        found = computeIntersection() && (segmentFraction >= 0 && segmentFraction <= 4096 && lateralOffset >= 0 && lateralOffset <= 4096);
        if (found)
        {
            break;
        }
        else
        {
            i = j;
        }
    }
    if (found && storeResult)
    {
        result[0] = segX1 + FixedMath.mulFixed(segmentFraction, segX2 - segX1);
        result[1] = segY1 + FixedMath.mulFixed(segmentFraction, segY2 - segY1);
        result[2] = segment[0];
        result[3] = segment[1];
        result[4] = curX;
        result[5] = curY;
        result[6] = sideAngle(i, j, pathType == 0);
        result[7] = segmentAngle(i, j);
        result[8] = i;
        result[9] = j;
    }
    return found;
}

public final void getPoint(int index, int[] target)
{
    System.arraycopy(points[index], 0, target, 0, 2);
}

public final int distanceToPoint(int index, int x, int y)
{
    int diffX = points[index][0] - x;
    int diffY = points[index][1] - y;
    return FixedMath.mulFixed(diffX, diffX) + FixedMath.mulFixed(diffY, diffY);
}

/**
 * Returns Integer.MAX_VALUE for an empty path, so a comparison of distances never picks it.
 */
public final int distanceOrMax(int index, int x, int y)
{
    if (pointCount == 0)
    {
        return Integer.MAX_VALUE;
    }
    int diffX = points[index][0] - x;
    int diffY = points[index][1] - y;
    return FixedMath.mulFixed(diffX, diffX) + FixedMath.mulFixed(diffY, diffY);
}

public final void releasePoints()
{
    points = null;
    System.gc();
}

private static int squaredLength(int x, int y)
{
    return FixedMath.mulFixed(x, x) + FixedMath.mulFixed(y, y);
}

private boolean computeIntersection()
{
    denominator = FixedMath.mulFixed(curY - prevY, segX2 - segX1) - FixedMath.mulFixed(curX - prevX, segY2 - segY1);
    if (denominator == 0) return false;
    segmentFraction = FixedMath.divFixed(FixedMath.mulFixed(curX - prevX, segY1 - prevY) - FixedMath.mulFixed(curY - prevY, segX1 - prevX), denominator);
    lateralOffset = FixedMath.divFixed(FixedMath.mulFixed(segX2 - segX1, segY1 - prevY) - FixedMath.mulFixed(segY2 - segY1, segX1 - prevX), denominator);
    return true;
}

/**
 * Moves each point by amount along the sideAngle direction of the segment ending at it, adding the
 * sine to x and the cosine to y. Points are visited from last to first, so each angle uses two
 * not-yet-shifted points, except point 0, whose neighbour, the last point, has already moved.
 */
private void shiftPoints(int amount)
{
    for (int i = this.pointCount - 1; i >= 0; i--)
    {
        int j = i - 1;
        if (j < 0)
        {
            j = this.pointCount - 1 + i;
        }
        int angle = sideAngle(i, j, pathType == 0);
        int offsetX = FixedMath.mulFixed(amount, FixedMath.sinFixed(angle, true));
        int offsetW = FixedMath.mulFixed(amount, FixedMath.cosFixed(angle, true));
        points[i][0] += offsetX;
        points[i][1] += offsetW;
    }
}

// segment angle turned by a quarter turn to one side
private int sideAngle(int i, int j, boolean road)
{
    int segment = segmentAngle(i, j);
    int angle;
    // pathType 0 subtracts the quarter turn and any other type adds it, so the two kinds shift to
    // opposite sides.
    if (road)
    {
        angle = segment - 368640;
    }
    else
    {
        angle = segment + 368640;
    }
    return angle;
}

/**
 * Direction of the step from point j to point i.
 */
private int segmentAngle(int i, int j)
{
    return FixedMath.angleFromRatio(
        points[i][0] - points[j][0],
        points[i][1] - points[j][1]);
}
}
