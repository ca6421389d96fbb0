/*
 * Keeps an axis-aligned 3D box as min and max corners, which init and update grow point by point,
 * and builds a cube around it to map points into [-1,1] and back. defineScaleData must run before
 * scalePoint or scalePointBack, because both read the three scale fields that it fills. The box
 * also goes to and from a semicolon-separated text form.
 */
package allator;

public class Box {

    final static double MAXDOUBLE  = 3.4E+38;
    final static double EPSILON_CMP = 1.0E-6;

    /**
     * A new box starts inverted, with min at +MAXDOUBLE and max at -MAXDOUBLE, so the first update
     * on each axis replaces both bounds.
     */
    Point3D _min = new Point3D(MAXDOUBLE, MAXDOUBLE, MAXDOUBLE);
    Point3D _max = new Point3D(-MAXDOUBLE, -MAXDOUBLE, -MAXDOUBLE);
    /**
     * These three fields stay zero until defineScaleData runs; before that, scalePoint multiplies
     * by a zero vector and maps every point to the origin.
     */
    Point3D _scaleCentre = new Point3D(0.0,0.0,0.0);
    Point3D _scaleDiff = new Point3D(0.0,0.0,0.0);
    Point3D _scaleInvDiff = new Point3D(0.0,0.0,0.0);

    public Box () { }
    public Box (Point3D min, Point3D max) {
        _min.set(min);
        _max.set(max);
    }
    public Box (Box bbox) {
        _min.set(bbox._min);
        _max.set(bbox._max);
    }
    public void set(Box bbox) {
        _min.set(bbox._min);
        _max.set(bbox._max);
    }
 
    /**
     * Collapses the box onto one point; update calls after this widen it only as far as the points
     * they are given.
     */
    public void init (double x, double y, double z) {
        _min.set(x,y,z);
        _max.set(x,y,z);
    }
    public void init (Point3D p) {
        this.init(p._x, p._y, p._z);
    }
    public void update (double x, double y, double z) {
        if (x < _min._x) _min._x = x;
        if (y < _min._y) _min._y = y;
        if (z < _min._z) _min._z = z;

        if (x > _max._x) _max._x = x;
        if (y > _max._y) _max._y = y;
        if (z > _max._z) _max._z = z;
    }
    public void update (Point3D p) {
        this.update(p._x, p._y, p._z);
    }

    Point3D min () {
        return _min;
    }
    Point3D max () {
        return _max;
    }
    Point3D centre () {
        Point3D c = _min.add(_max).scale(0.5);
        return c;
    }
    Point3D diagonal () {
        return _max.sub(_min);
    }
    boolean inside(double x, double y, double z) {
        boolean ret = false;
        if (x >= _min._x && x <= _max._x &&
            y >= _min._y && y <= _max._y &&
            z >= _min._z && z <= _max._z) ret = true;
        return ret;
    }
    boolean inside(Point3D p) {
        return this.inside(p._x, p._y, p._z);
    }

    boolean insideEPS(double x, double y, double z) {
        // The tolerance grows with the box, taken as EPSILON_CMP times the diagonal's mod(), so a
        // box that has collapsed to a point gets no margin at all.
        double eps = EPSILON_CMP*diagonal().mod();
        boolean ret = false;
        if (x > _min._x-eps && x < _max._x+eps &&
            y > _min._y-eps && y < _max._y+eps &&
            z > _min._z-eps && z < _max._z+eps) ret = true;
        return ret;
    }
    boolean insideEPS(Point3D p) {
        return this.insideEPS(p._x, p._y, p._z);
    }

    /**
     * Keeps min fixed and extends every axis to the length diff.max() returns, so the cube can
     * stick out past max on the shorter axes.
     */
    Box getBoundingCubeSameMinimum() {
        Point3D diff = diagonal();
        double maxCoord = diff.max();
        diff.set (maxCoord, maxCoord, maxCoord);
        return new Box (_min, _min.add(diff));
    }
    Box getCenteredBoundingCube() {
        Point3D diff = diagonal();
        double maxCoord = diff.max();
        // Pads each axis by half of its shortfall on both sides, so the centre stays put; for
        // example, min (0,0,0), max (4,2,0) and maxCoord 4 give padding (0,1,2) and the cube
        // (0,-1,-2) to (4,3,2).
        diff.set (maxCoord - diff._x, maxCoord - diff._y, maxCoord - diff._z);
        Point3D difCube = diff.scale(0.5);
        return new Box (_min.sub(difCube), _max.add(difCube));
    }

    // scale point between [-1,1]
    void defineScaleData() {
        // Because the cube has equal sides, its half-diagonal is either zero on every axis or on
        // none, so one sumAbs test covers the degenerate case.
        Box bcube = this.getCenteredBoundingCube();
        _scaleCentre.set(bcube.centre());
        _scaleDiff.set(bcube.diagonal().scale(0.5));
        // Setting the half-sizes to 1 keeps the reciprocals below finite when the box is a single
        // point.
        if (_scaleDiff.sumAbs() == 0.0) _scaleDiff.set(1.0, 1.0, 1.0);  // BBox with collapsed sizes
        _scaleInvDiff.set(1.0/_scaleDiff._x, 1.0/_scaleDiff._y, 1.0/_scaleDiff._z);
    }
    Point3D scalePoint(Point3D p) {
        // With the cube (0,-1,-2) to (4,3,2), the centre is (2,1,0) and the half-sizes are
        // (2,2,2), so the point (4,3,2) maps to (1,1,1).
        return p.sub(_scaleCentre).componentProduct(_scaleInvDiff);
    }
    /**
     * Undoes scalePoint: it multiplies by the half-sizes and then adds the centre back.
     */
    Point3D scalePointBack(Point3D p) {
        return p.componentProduct(_scaleDiff).add(_scaleCentre);
    }
    @Override
    public String toString () {
        // Every value, the last one included, is followed by ';'. String.split drops the trailing
        // empty piece, so fromString reads back exactly six fields.
        return String.valueOf(_min._x)+";"+
               String.valueOf(_min._y)+";"+
               String.valueOf(_min._z)+";"+
               String.valueOf(_max._x)+";"+
               String.valueOf(_max._y)+";"+
               String.valueOf(_max._z)+";";
    }
    /**
     * Text that will not parse is reported with the given prefix and counts as 0.0, so one bad
     * field does not reject the whole box.
     */
    private double readDouble(String text, String errorMessagePrefix) {
        double ret_value = 0.0;
        try {
            ret_value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            AllaTor.println(errorMessagePrefix + text);
        }
        return ret_value;
    }
    /**
     * Accepts six values (3D) or four (2D, z set to 0); init then update orders each axis, so min
     * and max may come in any order. Unparseable values become 0.0, and any other number of fields
     * gives false.
     */
    public boolean fromString (String text) {
        String [] sentences = text.split(";"); 
        double[] coords = new double[6];
        // This check comes before the loop because more than six fields would overrun coords.
        if (sentences.length > coords.length) return false;
        int numReadedValues = 0;
        for (String value: sentences) {
            coords[numReadedValues] = readDouble(value, "Error getting bbox coordinate number " + String.valueOf(numReadedValues+1) + " ");
            numReadedValues++;
        }
        boolean ok = false;
        if (numReadedValues == 6) {
            init (coords[0], coords[1], coords[2]);
            update (coords[3], coords[4], coords[5]);
            ok = true;
        } else if (numReadedValues == 4) {
            init (coords[0], coords[1], 0.0);
            update (coords[2], coords[3], 0.0);
            ok = true;
        }
        return ok;
    }
}
