/*
 * Combines map-side output before the shuffle. All partial cluster records that share a cell-ID
 * key are merged into one by summing their coordinates and results. A tetrahedron key gets one
 * zero-valued placeholder, however many copies arrived. Input and output types match, so the
 * reducer receives the same kind of record.
 */
package allator;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

class CalculateSimplifiedCoordsResultsCombiner extends Reducer<MR_CombinedCellAndElementKeys, MR_CellInfoWithResult, MR_CombinedCellAndElementKeys, MR_CellInfoWithResult> {
    
    @Override
    public void reduce (MR_CombinedCellAndElementKeys key, Iterable<MR_CellInfoWithResult> lst_value, Context context)
    throws InterruptedException, IOException {
        Configuration conf = context.getConfiguration();
        // The result width must match what the mapper emitted, so the empty cell is built with the
        // same number of components.
        int resultNumberOfComponents = conf.getInt("ResultNumberOfComponents", 1);

        double[] dummyResults = new double[resultNumberOfComponents];
        for (int ir=0;ir<dummyResults.length;ir++) dummyResults[ir]=0.0;

        // An ID of -1 marks "nothing merged yet". The first real record overwrites it and later
        // records are added on top, which assumes no cluster is ever numbered -1.
        MR_CellInfoWithResult cell = new MR_CellInfoWithResult(-1, 0.0, 0.0, 0.0, 0.0, dummyResults );
        if (key.isCellID()) {
            for (MR_CellInfoWithResult ci : lst_value) {
                if (cell._id == -1) {
                    cell.set(ci);
                } else {
                    if (cell._id == ci._id) {  // other partial result (acumulate coordinates)
                        cell.accumulateInfo(ci._accumulatedCoords, ci._resultValues);
                    } else {  // different cell ID => error, should not happen
                        AllaTor.println ("ERROR: different ID in reducer !!!");
                    }
                }
            }
            context.write(key, cell);
        } else if (key.isTetrahedron()) {  // values are only counted, the dummy cell is written
            int numElems = 0;
            if (lst_value != null) {
                for (MR_CellInfoWithResult ci : lst_value) {
                    numElems++;
                }
            }
            // The placeholder cell has ID -1 and weight 0. Writing it once collapses duplicate
            // copies of the same tetrahedron key into one record.
            context.write(key, cell);
        } else {  // should not happen
            AllaTor.println ("Error key should be undefined !!!");
        }
    }
}
