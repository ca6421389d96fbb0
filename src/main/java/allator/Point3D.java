/*
 * A mutable 3D point with vector arithmetic, Hadoop serialization and a hex string form. add, sub,
 * componentProduct, scale, abs and normal return new points and leave this one unchanged, while
 * set, accumulate and normalize change it in place. The binary and string forms both hold x, y, z
 * as eight-byte doubles in that order.
 */
package allator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

public class Point3D implements WritableComparable<Point3D> {
    
    public Point3D() {
        _x=0.0; _y=0.0; _z=0.0;
    }
    
    public Point3D(Point3D p) {
        _x=p._x; _y=p._y; _z=p._z;
    }

    public Point3D(double [] coords) {
        _x=coords[0]; _y=coords[1]; _z=coords[2];
    }
    
    public Point3D(double x_in, double y_in, double z_in) {
        _x=x_in; _y=y_in; _z=z_in;
    }
    
    /**
     * Keeps x, y, z of the Point4D and drops its fourth component without dividing by it.
     */
    public Point3D(Point4D p) {
        _x=p._x; _y=p._y; _z=p._z;
    }

    public void set(double [] coords){
        _x=coords[0]; _y=coords[1]; _z=coords[2];
    }
        
    public void set(double x_in, double y_in, double z_in){
        _x=x_in; _y=y_in; _z=z_in;
    }
    
    public void set(Point3D p){
        _x=p._x; _y=p._y; _z=p._z;
    }
    
    public boolean equal(Point3D p) {
        return _x==p._x && _y==p._y && _z==p._z;
    }
    
    public Point3D add(Point3D p) {
        return new Point3D(_x+p._x,_y+p._y,_z+p._z);
    }
    
    public Point3D sub(Point3D p) {
        return new Point3D(_x-p._x,_y-p._y,_z-p._z);
    }
    
    public Point3D componentProduct(Point3D p) {
        return new Point3D(_x*p._x,_y*p._y,_z*p._z);
    }
    
    public double scalarProduct(Point3D p) {
        return _x*p._x+_y*p._y+_z*p._z;
    }
    
    public Point3D scale(double a){
        return new Point3D(_x*a,_y*a,_z*a);
    }
    
    public Point3D abs(){
        return new Point3D(Math.abs(_x),Math.abs(_y),Math.abs(_z));
    }
    
    public double mod(){
        return Math.sqrt(_x*_x+_y*_y+_z*_z);
    }
    
    public double mod2(){
        return _x*_x+_y*_y+_z*_z;
    }
    
    public double sumAbs(){
        return Math.abs(_x)+Math.abs(_y)+Math.abs(_z);
    }
    
    /**
     * Compares signed values; maxAbs and minAbs take absolute values first. For (-5,2,3), max is 3
     * and maxAbs is 5.
     */
    public double max() {
        double ret=_x;
        if (_y>ret) ret = _y;
        if (_z>ret) ret = _z;
        return ret;
    }
    
    public double min() {
        double ret=_x;
        if (_y<ret) ret = _y;
        if (_z<ret) ret = _z;
        return ret;
    }
    
    public double maxAbs() {
        return abs().max();
    }
    
    public double minAbs() {
        return abs().min();
    }
    
    public Point3D normal(){
        double l = mod2();
        // Checking mod2 first avoids a square root, and returns a copy for a zero vector, avoiding
        // division by zero, and for one already of unit length. Example: (3,0,4) has mod2 25 and
        // length 5, giving (0.6,0,0.8).
        if (l <= 0.0 || l==1.0) return new Point3D(_x,_y,_z);
        l=Math.sqrt(l);
        double il = 1./l;
        return new Point3D(_x*il,_y*il,_z*il);
    }
    
    public Point3D accumulate(Point3D p){
        set(_x+p._x,_y+p._y,_z+p._z);
        return this;
    }
    
    public Point3D normalize(){
        double l = mod2();
        // In the zero-length or unit-length case, this returns a new copy rather than this, so
        // callers must not rely on getting the same object back.
        if (l <= 0.0 || l==1.0) return new Point3D(_x,_y,_z);
        l=Math.sqrt(l);
        double il = 1./l;
        set(_x*il,_y*il,_z*il);
        return this;
    }
    
    public boolean fromString(String str){
        if (str == null) return false;
        byte [] data = AllaTor.fromHexString(str);
        // 24 bytes hold three doubles; a shorter input returns false and leaves the point
        // unchanged.
        if (data.length < 24) return false;
        
        double x = Bytes.toDouble(data,0);      
        double y = Bytes.toDouble(data,8);
        double z = Bytes.toDouble(data,16);
        set(x,y,z);
        return true;
    }

    public String toString() {
        return AllaTor.toHexString(Bytes.toBytes(_x)) + 
                AllaTor.toHexString(Bytes.toBytes(_y)) + 
                AllaTor.toHexString(Bytes.toBytes(_z));
    }

    
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(_x);
        out.writeDouble(_y);
        out.writeDouble(_z);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble();
        set(x,y,z);
    }

    @Override
    public int compareTo(Point3D p) {
        // Double.compare places -0.0 below 0.0 and NaN above everything, whereas equal uses == and
        // treats -0.0 and 0.0 as equal.
        int ret = Double.compare(_x,p._x);
        if(ret != 0) return ret;
        ret = Double.compare(_y,p._y);
        if(ret != 0) return ret;
        ret = Double.compare(_z,p._z);
        return ret;
    }
    
    public double _x,_y,_z;

}
