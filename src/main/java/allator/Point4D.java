package allator;

/**
 * A four-component vector where w acts as a homogeneous weight: building from a Point3D sets w to
 * 1.
 */
public class Point4D {
    public double _x, _y, _z, _w;

    public Point4D() {_x=0; _y=0; _z=0; _w=0;}
    public Point4D(Point4D p) {_x=p._x; _y=p._y; _z=p._z; _w=p._w;}
    /**
     * The array must hold at least four values, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public Point4D(double[] coords) {_x=coords[0]; _y=coords[1]; _z=coords[2]; _w=coords[3];}
    public Point4D(double x_in, double y_in, double z_in, double w_in) {_x=x_in; _y=y_in; _z=z_in; _w=w_in;}
    public void set(double[] coords) {_x=coords[0]; _y=coords[1]; _z=coords[2]; _w=coords[3];}
    public void set(double x_in, double y_in, double z_in, double w_in) {_x=x_in; _y=y_in; _z=z_in; _w=w_in;}
    public void set(Point4D p) { _x=p._x; _y=p._y; _z=p._z; _w=p._w;}
    public Point4D(Point3D p) {_x=p._x; _y=p._y; _z=p._z; _w=1.0;}
    public void set(Point3D p) {_x=p._x; _y=p._y; _z=p._z; _w=1.0;}

    /**
     * Exact == comparison, so NaN never equals itself and 0.0 equals -0.0; compareTo uses
     * Double.compare, which sorts these differently.
     */
    public boolean equal(Point4D p) { return _x == p._x && _y == p._y  && _z == p._z && _w == p._w; }
    public int compareTo(Point4D p) {
        int ret = Double.compare(_x, p._x);
        if(ret != 0) return ret;
        ret = Double.compare(_y, p._y);
        if(ret != 0) return ret;
        ret = Double.compare(_z, p._z);
        if(ret != 0) return ret;
        ret = Double.compare(_w, p._w);
        return ret;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // operators which generate a new value
    // ----------------------------------------------------------------------------------------------------------------------

    // returns new value with the result
    public Point4D add(Point4D p) { return new Point4D(_x + p._x, _y + p._y, _z + p._z, _w + p._w); }

    // returns new value with the result
    public Point4D sub(Point4D p) { return new Point4D(_x - p._x, _y - p._y, _z - p._z, _w - p._w); }

    // returns new value with the result
    public Point4D componentProduct(Point4D p) { return new Point4D(_x * p._x, _y * p._y, _z * p._z, _w * p._w); }

    // returns new value with the result
    public double scalarProduct(Point4D p) { return _x * p._x + _y * p._y + _z * p._z + _w * p._w; }

    // returns new value with the result
    public Point4D scale(double a) { return new Point4D(_x * a, _y * a, _z * a, _w * a); }

    // returns new value with the result
    public Point4D abs() { return new Point4D(Math.abs(_x), Math.abs(_y), Math.abs(_z), Math.abs(_w)); }

    // euclidean mod of the vector
    public double mod() { return  Math.sqrt(_x*_x + _y*_y + _z*_z + _w*_w); }

    // square euclidean mod of the vector
    public double mod2() { return  _x*_x + _y*_y + _z*_z + _w*_w; }

    // get max component
    public double max() {
        double ret = _x;
        if(_y>ret) ret = _y;
        if(_z>ret) ret = _z;
        if(_w>ret) ret = _w;
        return ret;
    }

    // get min component
    public double min() {
        double ret = _x;
        if(_y<ret) ret = _y;
        if(_z<ret) ret = _z;
        if(_w<ret) ret = _w;
        return ret;
    }

    // get max |component|
    public double maxAbs() { return abs().max(); }

    // get min |component|
    public double minAbs() { return abs().min(); }

    // retruns the normal of the vector
    public Point4D normal() {
        double l = mod2();
        // A zero vector, or one already of unit length, is returned as an unchanged copy; this
        // also avoids dividing by zero.
        if (l<=0 || l==1) return new Point4D(_x, _y, _z, _w);
        // For example, (3,0,4,0) has mod2 25 and length 5, and scales to (0.6,0,0.8,0).
        l = Math.sqrt(l);
        double il = 1.0d/l;
        return new Point4D(_x*il, _y*il, _z*il, _w*il);
    }

    // retruns the normal of w
    public Point4D normalW() {
        double l = _w;
        // For example, (2,4,6,2) divided by w=2 gives (1,2,3,1); a w of zero or below is copied
        // without dividing.
        if (l<=0 || l==1) return new Point4D(_x, _y, _z, _w);
        double il = 1.0d/l;
        return new Point4D(_x*il, _y*il, _z*il, _w*il);
    }


    // ----------------------------------------------------------------------------------------------------------------------
    // operators which accumulate
    // ----------------------------------------------------------------------------------------------------------------------

    // a += v
    public Point4D accumulate(Point4D p) {
        set(_x + p._x, _y + p._y, _z + p._z, _w + p._w);
        return this;
    }

    // a += v
    public Point4D accumulate(double x, double y, double z, double w) {
        set(_x + x, _y + y, _z + z, _w + w);
        return this;
    }

    // normalizes the vector (changes the contents of this vector, and returns itself)
    public Point4D normalize() {
        double l = mod2();
        // In this early exit a new copy is returned and this vector stays the same; only the
        // scaling path changes and returns this.
        if (l<=0 || l==1) return new Point4D(_x, _y, _z, _w);
        l = Math.sqrt(l);
        double il = 1.0d/l;
        set(_x*il, _y*il, _z*il, _w*il);
        return this;
    }

    // normalizes the vector by w (changes the contents of this vector, and returns itself)
    public Point4D normalizePointW() {
        double l = _w;
        // As in normalize, a w of zero or below, or exactly 1, returns a copy and leaves this
        // vector unchanged.
        if (l<=0 || l==1) return new Point4D(_x, _y, _z, _w);
        double il = 1.0d/l;
        set(_x*il, _y*il, _z*il, _w*il);
        return this;
    }
}
