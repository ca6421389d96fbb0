/*
 * Holds a 3D point with an optional list of result values, and turns it into bytes for Hadoop
 * serialization, into a hex string for text IO, and back. write and readFields use the same
 * layout: x, y, z, an int count, then that many doubles. toString and fromString put the same
 * fields in the same order into hex text. A null results array counts as length 0, so null and
 * empty results are written identically and read back as an empty array.
 */
package allator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

public class Point3DWithResults implements WritableComparable<Point3DWithResults> {
    public double _x, _y, _z;
    /**
     * Null means no results; getResultsLength reports 0 for it, the same as for an empty array.
     */
    double [] _resultValues = null;

    public Point3DWithResults() {_x=0; _y=0; _z=0;}
    /**
     * Clones the results so that the two points never share one array.
     */
    public Point3DWithResults(Point3DWithResults p) {_x=p._x; _y=p._y; _z=p._z; _resultValues = p._resultValues != null ? p._resultValues.clone() : null;}
    public Point3DWithResults(double x_in, double y_in, double z_in) {_x=x_in; _y=y_in; _z=z_in;}
    /**
     * Copies only x, y and z; _w is dropped without dividing by it, and the results stay null.
     */
    public Point3DWithResults(Point4D p) {_x=p._x; _y=p._y; _z=p._z;}

    public void setPoint(double x_in, double y_in, double z_in) { _x=x_in; _y=y_in; _z=z_in; }
    public void setPoint(Point3D p) { _x=p._x; _y=p._y; _z=p._z; }
    public void set(Point3DWithResults p) { _x=p._x; _y=p._y; _z=p._z;  setResults(p._resultValues);}
    /**
     * Cloning means that later changes to the caller's array do not reach this point.
     */
    public void setResults(double [] results) { _resultValues = results != null ? results.clone() : null; }
    public int getResultsLength() { return _resultValues != null ? _resultValues.length : 0; }

    /**
     * A null array and an empty array count as equal because of the length test; otherwise
     * Arrays.equals compares the values element by element.
     */
    public boolean equal(Point3DWithResults p) { return _x == p._x && _y == p._y && _z == p._z && (getResultsLength() == 0 && p.getResultsLength() == 0 || Arrays.equals(_resultValues, p._resultValues)); }


    // ----------------------------------------------------------------------------------------------------------------------
    // String IO
    // ----------------------------------------------------------------------------------------------------------------------

    // read values from string
    public boolean fromString(String str) {
        if (str == null) return false;
        byte [] data =  AllaTor.fromHexString(str);
        // The three coordinates, the int count and as many result values as it gives must be there.
        if (data.length < Double.BYTES * 3 + Integer.BYTES) return false;

        int off = 0; 
        double x = Bytes.toDouble(data, off); off+=Double.BYTES;
        double y = Bytes.toDouble(data, off); off+=Double.BYTES;
        double z = Bytes.toDouble(data, off); off+=Double.BYTES;
        int l = Bytes.toInt(data, off); off+=Integer.BYTES;
        // Dividing the remaining byte count avoids overflow in l * 8; e.g. 44 bytes leaves (44 -
        // 28) / 8 = 2, so at most 2 results are accepted.
        if (l < 0 || l > (data.length - off) / Double.BYTES) return false;

        double [] res = new double [l];
        for (int i = 0; i< l; i++) {
            res[i] = Bytes.toDouble(data, off);
            off+=Double.BYTES;
        }
        // The fields are assigned only after every read has succeeded, so a false return leaves
        // this point unchanged.
        setPoint(x, y, z);
        setResults(res);

        return true;
    }

    // get as string
    @Override public String toString() {
        // Field order matches write(): coordinates first, then the count, then each result.
        String ret = AllaTor.toHexString(Bytes.toBytes(_x)) + AllaTor.toHexString(Bytes.toBytes(_y)) + AllaTor.toHexString(Bytes.toBytes(_z));
        int l = getResultsLength();
        ret += AllaTor.toHexString(Bytes.toBytes(l));
        for (int i=0; i<l; i++) {
            ret += AllaTor.toHexString(Bytes.toBytes(_resultValues[i]));
        }
        return ret;
    }



    // ----------------------------------------------------------------------------------------------------------------------
    // Serialization
    // ----------------------------------------------------------------------------------------------------------------------


    // serialize
    @Override public void write(DataOutput out) throws IOException {
        out.writeDouble(_x);
        out.writeDouble(_y);
        out.writeDouble(_z);
        int l = getResultsLength();
        out.writeInt(l);
        for (int i=0; i<l; i++ ) out.writeDouble(_resultValues[i]);
    }

    // deserialize
    @Override public void readFields(DataInput in) throws IOException {
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble();
        int l = in.readInt();

        double [] res = new double [l];
        for (int i=0; i<l; i++) res[i] = in.readDouble();

        setPoint(x, y, z);
        setResults(res);
    }

    // compare
    @Override public int compareTo(Point3DWithResults p) {
        int ret = Double.compare(_x, p._x);
        if(ret != 0) return ret;
        ret = Double.compare(_y, p._y);
        if(ret != 0) return ret;
        ret = Double.compare(_z, p._z);
        if(ret != 0) return ret;
        // Lengths are compared before values, so the loop below only runs when both arrays have
        // the same length and every index is valid; a point with fewer results sorts first.
        ret = Integer.compare(getResultsLength(), p.getResultsLength());
        if(ret != 0) return ret;
        for (int i=0; i<getResultsLength(); i++) {
            ret = Double.compare(_resultValues[i], p._resultValues[i]);
            if(ret != 0) return ret;
        }
        return ret;
    }

}
