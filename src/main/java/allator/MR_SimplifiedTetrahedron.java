/*
 * Identifies a tetrahedron by four node ids, keeping both the order they were given in and a
 * sorted copy. compareTo, hashCode and equals use only the sorted copy, so the same four nodes in
 * any order form equal keys. toString and write emit the given order. fromString and readFields go
 * through set, which rebuilds both copies.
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
public class MR_SimplifiedTetrahedron implements WritableComparable<MR_SimplifiedTetrahedron> {

    /**
     * Node ids in ascending order.
     */
    long _n1,_n2,_n3,_n4;
    /**
     * Node ids in the order passed to set; these are what get serialized.
     */
    long _n1_org,_n2_org,_n3_org,_n4_org;

    public MR_SimplifiedTetrahedron() {
        _n1=0; _n2=0; _n3=0; _n4=0;
        _n1_org=0; _n2_org=0; _n3_org=0; _n4_org=0;
    }   
    
    public MR_SimplifiedTetrahedron(long n1, long n2, long n3, long n4) {
        set(n1,n2,n3,n4);
    }
    
    public MR_SimplifiedTetrahedron(long [] nodes) {
        set(nodes[0],nodes[1],nodes[2],nodes[3]);
    }
    
    public MR_SimplifiedTetrahedron(Long [] nodes) {
        set(nodes[0],nodes[1],nodes[2],nodes[3]);
    }

    /**
     * Example: set(9,3,7,1) keeps the originals 9,3,7,1 and the sorted ids 1,3,7,9.
     */
    public void set(long n1, long n2, long n3, long n4) {
        _n1_org = n1;
        _n2_org = n2;
        _n3_org = n3;
        _n4_org = n4;
        
        long [] lst = new long [4];
        lst[0] = n1;
        lst[1] = n2;
        lst[2] = n3;
        lst[3] = n4;
        Arrays.sort(lst);
        _n1  	= lst[0];
        _n2 	= lst[1];
        _n3 	= lst[2];
        _n4 	= lst[3];
    }
    
    public boolean fromString(String str){
        byte [] data = AllaTor.fromHexString(str);
        // The layout is an int count that must be 4, then four longs at offsets 4, 12, 20 and 28
        // (36 bytes). Any other count is logged and returns false with the nodes unchanged.
        int num_nodes = Bytes.toInt(data,0);
        if (num_nodes != 4) {
            AllaTor.println("Reading tetrahedra: num_nodes != 4 = " + num_nodes);
            AllaTor.println("hexadecimal = " + str);
            AllaTor.println("bytes length = " + data.length);
            return false;
        }
        long n1 = Bytes.toLong(data,4);
        long n2 = Bytes.toLong(data,12);
        long n3 = Bytes.toLong(data,20);
        long n4 = Bytes.toLong(data,28);
        set(n1,n2,n3,n4);
        return true;
    }

    public String toString() {
        return AllaTor.toHexString(Bytes.toBytes(4))
                + AllaTor.toHexString(Bytes.toBytes(_n1_org)) 
                + AllaTor.toHexString(Bytes.toBytes(_n2_org)) 
                + AllaTor.toHexString(Bytes.toBytes(_n3_org)) 
                + AllaTor.toHexString(Bytes.toBytes(_n4_org));
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Writes four longs with no count in front, which the string form has; readFields expects
        // exactly this.
        out.writeLong(_n1_org);
        out.writeLong(_n2_org);
        out.writeLong(_n3_org);
        out.writeLong(_n4_org);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        long n1 = in.readLong();
        long n2 = in.readLong();
        long n3 = in.readLong();
        long n4 = in.readLong();
        set(n1,n2,n3,n4);
    }

    @Override
    public int compareTo(MR_SimplifiedTetrahedron tetra) {
    	// Lexicographic over the sorted ids, so node order at construction does not affect the
    	// ordering.
    	int ret = Long.compare(_n1,tetra._n1);
        if(ret != 0) return ret;
    	ret = Long.compare(_n2,tetra._n2);
        if(ret != 0) return ret;
    	ret = Long.compare(_n3,tetra._n3);
        if(ret != 0) return ret;
    	ret = Long.compare(_n4,tetra._n4);
        return ret;
    }

    @Override
    public int hashCode() {
        // Built from the sorted ids so that it agrees with equals for the same nodes given in
        // another order.
        long hash = 2965891 *_n1 + 759569*_n2 + 32429*_n3 + 66600049*_n4;
        return (int)(hash&0xFFFFFFFFL)^(int)(hash>>32&0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof MR_SimplifiedTetrahedron) {
            MR_SimplifiedTetrahedron tetra = (MR_SimplifiedTetrahedron) obj;
            if(_n1 == tetra._n1 && _n2 == tetra._n2 
            		&& _n3 == tetra._n3 && _n4 == tetra._n4) ret = true;
        }
        return ret;
    }

}
