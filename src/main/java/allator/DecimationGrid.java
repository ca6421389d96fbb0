package allator;

/**
 * Splits a box into nx*ny*nz equal cells and gives every point the id of the cell that holds it.
 * Ids run x first, then y, then z, from 0 to nx*ny*nz-1, so every mapper numbers the cells alike.
 */
public class DecimationGrid {
    Box _box = new Box();
    int _nx, _ny, _nz;

    public void set(Box box, int nx, int ny, int nz) {
        _box.set(box);
        _nx = nx;
        _ny = ny;
        _nz = nz;
    }

    /**
     * A point on a maximum face belongs to the last cell of that axis, a point outside the box to
     * the nearest cell, and an axis of zero extent puts every point in its first layer.
     */
    public long get_cluster_id(Point3D p) {
        long i = cellIndex(p._x, _box._min._x, _box._max._x, _nx);
        long j = cellIndex(p._y, _box._min._y, _box._max._y, _ny);
        long k = cellIndex(p._z, _box._min._z, _box._max._z, _nz);
        // With nx=4 and ny=3, cell i=1, j=2, k=1 gets 1 + 4*(2 + 3*1) = 21.
        return i + _nx * (j + _ny * k);
    }

    private static long cellIndex(double value, double min, double max, int numCells) {
        if (max <= min) return 0;
        // A value at max gives idx = numCells. For example, min 0, max 4, two cells and value 4
        // give floor(2) = 2, clamped to 1.
        long idx = (long) Math.floor((value - min) / (max - min) * numCells);
        return Math.max(0, Math.min(numCells - 1, idx));
    }
}
