/*
 * Holds one cell record: a long id, an accumulated four-component point and an array of result
 * values, used as a Hadoop key or value. Every instance sizes its result array from the static
 * component count. That count must therefore be set before any instance is built, including the
 * no-argument instance Hadoop creates before readFields. Records are filled with set or
 * fromString, summed with accumulateInfo and divided by their weight with normalizeContents. The
 * binary form (write/readFields) and the hex form (toString/fromString) share one layout: id, x,
 * y, z, w, then each result, eight bytes apiece.
 */
package allator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class MR_CellInfoWithResult implements WritableComparable<MR_CellInfoWithResult> {
    /**
     * Shared by every instance in the JVM. At -1 (not yet set), any constructor fails with
     * NegativeArraySizeException from new double[-1].
     */
    static int _resultNumberOfComponents=-1;
    long _id;
    Point4D _accumulatedCoords = new Point4D();
    /**
     * Its length is fixed when the object is built; later copy loops use the static count as it is
     * at call time.
     */
    double [] _resultValues = null;
        
    static void setResultNumberOfComponents(int nc){
        _resultNumberOfComponents = nc;
    }
    
    static int getResultNumberOfComponents(){
        return _resultNumberOfComponents;
    }

    public MR_CellInfoWithResult() {
        _id = -1;
        _resultValues = new double[_resultNumberOfComponents];
    }
    
    /**
     * Copies only the first _resultNumberOfComponents entries of res, so res may be longer but not
     * shorter, or arraycopy throws IndexOutOfBoundsException.
     */
    public MR_CellInfoWithResult(long id, double x, double y, double z, double w, double [] res) {
        _id = id;
        _accumulatedCoords.set(x, y, z, w);
        _resultValues = new double [_resultNumberOfComponents];
        System.arraycopy(res,0,_resultValues,0,_resultNumberOfComponents);
    }
    
    public void setID(long id){
        _id = id;
    }
    
    public void setInfo(Point4D p){
        _accumulatedCoords.set(p);
    }
    
    public void setResultValues(double []res){
        System.arraycopy(res,0,_resultValues,0,_resultNumberOfComponents);
    }
    
    public void set(long id, Point4D p, double [] res){
        _id = id;
        _accumulatedCoords.set(p);
        System.arraycopy(res,0,_resultValues,0,_resultNumberOfComponents);
    }
    
    public void set(long id, double x, double y, double z, double w, double [] res){
        _id = id;
        _accumulatedCoords.set(x, y, z, w);
        System.arraycopy(res,0,_resultValues,0,_resultNumberOfComponents);
    }
    
    void set(MR_CellInfoWithResult ci){
        _id = ci._id;
        _accumulatedCoords.set(ci._accumulatedCoords);
        System.arraycopy(ci._resultValues,0,_resultValues,0,_resultNumberOfComponents);
    }
    
    /**
     * Adds res into the results entry by entry and hands p to Point4D.accumulate. The point's w
     * component is the divisor that normalizeContents later uses.
     */
    public void accumulateInfo(Point4D p, double [] res){
        _accumulatedCoords.accumulate(p);
        for(int ir=0;ir<_resultNumberOfComponents;ir++)
            _resultValues[ir] += res[ir];
    }
    
    public void accumulateInfo(double x, double y, double z, double w, double [] res){
        _accumulatedCoords.accumulate(x, y, z, w);
        for(int ir=0;ir<_resultNumberOfComponents;ir++)
            _resultValues[ir] += res[ir];
    }
    
    public void normalizeContents(){
        double l = _accumulatedCoords._w;
        // Skips a zero or negative w, which would give an infinite or sign-flipped scale, and w
        // exactly 1, which is already normalized. Example: w=4, x=8, results [2,6] give il=0.25,
        // so x=2, w=1 and results [0.5,1.5].
        if (l <= 0.0 || l==1.0) return ;
        double il = 1./l;
        _accumulatedCoords.set(_accumulatedCoords._x*il,_accumulatedCoords._y*il,_accumulatedCoords._z*il
                ,_accumulatedCoords._w*il);
        for(int ir=0;ir<_resultNumberOfComponents;ir++)
            _resultValues[ir] *= il;
    }
    
    public boolean fromString(String str){
        if (str == null) return false;
        byte [] data = AllaTor.fromHexString(str);
        // Needs 8 bytes for the id, 32 for the four coordinates and 8 per result; with 3
        // components that is at least 64 bytes. Extra trailing bytes are ignored, and a short
        // input returns false with the record unchanged.
        if (data.length < (32+8+_resultNumberOfComponents*8)) return false;
        
        long id = Bytes.toLong(data,0);      
        double x = Bytes.toDouble(data,8);
        double y = Bytes.toDouble(data,16);
        double z = Bytes.toDouble(data,24);
        double w = Bytes.toDouble(data,32);
        
        double [] res = new double[_resultNumberOfComponents];
        for (int ir = 0;ir<_resultNumberOfComponents;ir++)
            res[ir] = Bytes.toDouble(data,40+ir*8);
        
        set(id,x,y,z,w,res);
        return true;
    }

    /**
     * Each field becomes big-endian bytes through Bytes.toBytes and then hex, in the same order
     * and offsets that fromString reads back.
     */
    public String toString() {
        String retStr = AllaTor.toHexString(Bytes.toBytes(_id)) + 
                AllaTor.toHexString(Bytes.toBytes(_accumulatedCoords._x)) + 
                AllaTor.toHexString(Bytes.toBytes(_accumulatedCoords._y)) + 
                AllaTor.toHexString(Bytes.toBytes(_accumulatedCoords._z)) + 
                AllaTor.toHexString(Bytes.toBytes(_accumulatedCoords._w));
        for(int ir=0;ir<_resultNumberOfComponents;ir++) 
            retStr += AllaTor.toHexString(Bytes.toBytes(_resultValues[ir]));
        return retStr;
    }
    
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(_id);
        out.writeDouble(_accumulatedCoords._x);
        out.writeDouble(_accumulatedCoords._y);
        out.writeDouble(_accumulatedCoords._z);
        out.writeDouble(_accumulatedCoords._w);
        for(int ir=0;ir<_resultNumberOfComponents;ir++)
            out.writeDouble(_resultValues[ir]);
    }
    
    @Override
    public void readFields(DataInput in) throws IOException {
        // Reads in exactly the order write emits. The values go into a fresh array that set then
        // copies into _resultValues.
        long id = in.readLong();
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble();
        double w = in.readDouble();
        double [] res = new double [_resultNumberOfComponents];
        for(int ir=0;ir<_resultNumberOfComponents;ir++)
            res[ir] = in.readDouble();
        set(id,x,y,z,w,res);
    }

    @Override
    public int compareTo(MR_CellInfoWithResult ci) {
        // Orders by id, then by point, then result by result. Double.compare is used, so NaN and
        // -0.0 get a fixed place in the order.
        int ret = Long.compare(_id,ci._id);
        if(ret != 0) return ret;
        ret = _accumulatedCoords.compareTo(ci._accumulatedCoords);
        if(ret != 0) return ret;
        ret = Integer.compare(_resultNumberOfComponents,_resultNumberOfComponents);
        if(ret != 0) return ret;
        for(int ir=0;ir<_resultNumberOfComponents;ir++){
            ret = Double.compare(_resultValues[ir],ci._resultValues[ir]);
            if(ret != 0) return ret;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Mixes id, point hash and results in 64 bits, then folds the result to an int by XOR-ing
        // its high and low 32-bit halves.
        long hash = 2965891 *_id + 759569*_accumulatedCoords.hashCode() + 32429*_resultNumberOfComponents*Arrays.hashCode(_resultValues);
        return (int)(hash&0xFFFFFFFFL)^(int)(hash>>32&0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof MR_CellInfoWithResult) {
            MR_CellInfoWithResult ci = (MR_CellInfoWithResult) obj;
            // Arrays.equals also requires both result arrays to have the same length, and the
            // points are compared with Point4D.equal.
            if(_id == ci._id && _accumulatedCoords.equal(ci._accumulatedCoords) &&
                    _resultNumberOfComponents == _resultNumberOfComponents && 
                    Arrays.equals(_resultValues, ci._resultValues)) ret = true;
        }
        return ret;
    }
}
