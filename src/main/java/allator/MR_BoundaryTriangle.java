package allator;

import java.util.Arrays;

/**
 * A tetrahedron face, the key under which the mapper counts how many tetrahedra share it.
 */
public class MR_BoundaryTriangle {

    /**
     * Node ids in ascending order. equals and hashCode use only these, so any ordering of the same
     * three nodes counts as one face.
     */
    long _n1,_n2,_n3;
    /**
     * Node ids in the order they were given.
     */
    long _n1_org,_n2_org,_n3_org;

    public MR_BoundaryTriangle(long n1, long n2, long n3) {
        _n1_org = n1;
        _n2_org = n2;
        _n3_org = n3;

        long [] lst = {n1, n2, n3};
        // After sorting, faces given as 3,1,2 and as 1,2,3 hold the same _n1.._n3 and so match as
        // one key.
        Arrays.sort(lst);
        _n1 = lst[0];
        _n2 = lst[1];
        _n3 = lst[2];
    }

    @Override
    public int hashCode() {
        // Built from the sorted ids only, as equals is, so equal faces hash alike. The long
        // products may wrap.
        long hash = 2965891 *_n1 + 759569*_n2 + 32429*_n3;
        // Folds the 64-bit sum into 32 bits by XORing its high and low halves.
        return (int)(hash&0xFFFFFFFFL)^(int)(hash>>32&0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof MR_BoundaryTriangle) {
            MR_BoundaryTriangle tri = (MR_BoundaryTriangle) obj;
            if(_n1 == tri._n1 && _n2 == tri._n2 && _n3 == tri._n3) ret = true;
        }
        return ret;
    }
}
