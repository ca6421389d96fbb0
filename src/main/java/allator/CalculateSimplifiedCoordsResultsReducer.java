/*
 * Completes the simplification for each key. All partial sums for one grid cell are merged,
 * divided by their total weight, and mapped from the [-1,1] cube back to model coordinates with
 * their averaged results. Each distinct simplified tetrahedron key comes out once, with a zero
 * point as its value.
 */
package allator;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

class CalculateSimplifiedCoordsResultsReducer extends Reducer<MR_CombinedCellAndElementKeys, MR_CellInfoWithResult, MR_CombinedCellAndElementKeys, Point3DWithResults> {
    @Override
    public void reduce (MR_CombinedCellAndElementKeys key, Iterable<MR_CellInfoWithResult> lst_value, Context context)
    throws InterruptedException, IOException {

        // Create average point from keys (vertex) and values (cells)
        if (key.isCellID()) {
            Configuration conf = context.getConfiguration();
            // The cube is rebuilt from the same configuration string as in the mapper, so
            // scalePointBack inverts exactly the scaling the mapper applied.
            Box _boundingCube = new Box ();
            _boundingCube.fromString(conf.get("boundingCube"));
            _boundingCube.defineScaleData();

            int resultNumberOfComponents = conf.getInt("ResultNumberOfComponents", 1);
            double[] dummyResults = new double[resultNumberOfComponents];
            for (int ir=0;ir<dummyResults.length;ir++) dummyResults[ir]=0.0;

            MR_CellInfoWithResult cell = new MR_CellInfoWithResult(-1, 0.0, 0.0, 0.0, 0.0, dummyResults );
            for (MR_CellInfoWithResult ci : lst_value) {
                // As in the combiner, ID -1 marks the empty starting cell, which the first record
                // overwrites.
                if (cell._id == -1) {  // first element
                    cell.set(ci);
                } else {
                    if (cell._id == ci._id) {  // other partial result
                        cell.accumulateInfo(ci._accumulatedCoords, ci._resultValues);
                    } else {
                        AllaTor.println ("ERROR: different ID in reducer !!!");
                    }
                }
            }
                
            // A total weight of exactly 1 means the sums are already averages, as with a single
            // unit-weight vertex, so normalisation is skipped. A weight of 0 is reported and the
            // sums are left undivided.
            if (cell._accumulatedCoords._w != 1.0) {
                if (cell._accumulatedCoords._w == 0.0) AllaTor.println ("ERROR: 0 accumulated cell info ???");
                else {
                    cell.normalizeContents();
                }
            }
            Point3DWithResults newCoords = new Point3DWithResults();

            // The averaged point is still in the scaled [-1,1] space and is taken back to model
            // coordinates here.
            newCoords.setPoint(_boundingCube.scalePointBack(new Point3D(cell._accumulatedCoords)));
            newCoords.setResults(cell._resultValues);

            context.write(key, newCoords);
        }
        else if (key.isTetrahedron()) {	
            int numElems = 0;
            if (lst_value != null) {
                for (MR_CellInfoWithResult ci : lst_value) {
                    numElems++;
                }
            }
            // Writing once per key turns duplicate copies of a tetrahedron into one output record;
            // the zero point carries no data.
            context.write(key, new Point3DWithResults(0.0, 0.0, 0.0));

        } // end else
        else {    // Error should not arrive here !!!
            AllaTor.println ("Error key should be undefined !!!");
        }
    }
}
