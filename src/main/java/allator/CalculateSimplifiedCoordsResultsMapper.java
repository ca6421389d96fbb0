/*
 * Runs on one HBase row, which holds a partition of a tetrahedral mesh, and simplifies it by
 * vertex clustering. Vertices from 'c' cells are scaled into [-1,1] by the shared bounding cube
 * and put into a cell of a uniform decimation grid. Each grid cell accumulates weighted coordinate
 * and result sums, and those sums are emitted keyed by cell ID. Each vertex also records which
 * cell it went to. Tetrahedra from 'm' cells are then renumbered through that vertex-to-cell map,
 * and only those whose four corners land in four different cells are emitted. Optionally, vertices
 * on the partition's boundary are given a larger weight.
 */
package allator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;

class CalculateSimplifiedCoordsResultsMapper extends TableMapper<MR_CombinedCellAndElementKeys, MR_CellInfoWithResult> {
    
    /**
     * Maps a grid cell ID to the running, unnormalised sums of every vertex that fell into that
     * cell during the current map call.
     */
    HashMap <Long, MR_CellInfoWithResult> _cells;
    /**
     * Maps an original vertex ID to the grid cell ID it was assigned to. The element step relies
     * on this to renumber tetrahedra.
     */
    HashMap <Long, Long> _oldNewVertexIDsMap;
    ArrayList <long[]> _tetrahedra;

    ArrayList <MeshNode> _vertices;
    HashSet <Long> _listBoundaryNodes;

    /**
     * Both flags are static, so they are shared by every mapper instance in the JVM. map resets
     * _use_boundary_weight from the parameters on each call.
     */
    static boolean _use_hashmap = true;
    static boolean _use_boundary_weight = false;

    SimplificationParameters _simplificationParameters = new SimplificationParameters ();
    Box _boundingCube = new Box ();
    DecimationGrid _grid = new DecimationGrid();

    /**
     * Skips past the first '_' and reads the 8 bytes after it as a long. If no '_' is found, or
     * fewer than 8 bytes follow it, the result is -1.
     */
    long getVertexIDfromQualifier(byte[] qual, int offset, int length) {
        int idx = offset;
        int end  = offset+length;
        for (idx = offset; idx < end; idx++) if (qual[idx]=='_') break;
        idx++;
        long vertexID = -1;
        if (end-idx >= 8) {
            vertexID = Bytes.toLong(qual, idx);
        }
        return vertexID;
    }
    /**
     * A vertex counts with weight 1, or with _boundaryWeight if it is a boundary node. Its scaled
     * coordinates and results are multiplied by that weight and summed into its grid cell together
     * with the weight itself, so the totals can be divided later.
     */
    void accumulateVertexAndResultToDecimationGridAndStoreNewID(Point3D vertex, long oldID, double[] result) {
        Point3D scaledVertex = _boundingCube.scalePoint(vertex);
        long clusterID = _grid.get_cluster_id(scaledVertex);
        // Cloning is needed because map passes one shared noResults array to every vertex without
        // results; weighting it in place would compound the factor across vertices.
        double[] resultWeighted = result.clone();
        double weight = 1.0;
        if (_use_boundary_weight) {
            if (_listBoundaryNodes.contains(oldID)) {
                weight = _simplificationParameters._boundaryWeight;
            }
        }
        MR_CellInfoWithResult contents = _cells.get(clusterID);
        for (int idx=0;idx<resultWeighted.length; idx++) resultWeighted[idx] *= weight;

        if (contents == null) {  // new cluster
            contents = new MR_CellInfoWithResult(clusterID, scaledVertex._x*weight, scaledVertex._y*weight, scaledVertex._z*weight, weight, resultWeighted);
            _cells.put(clusterID, contents);
        } else {  // cluster already exists
            contents.accumulateInfo(scaledVertex._x*weight, scaledVertex._y*weight, scaledVertex._z*weight, weight, resultWeighted);
        }

        Long newID = _oldNewVertexIDsMap.get(oldID);
        // A repeated vertex ID keeps the cell it was first given, even though its coordinates are
        // summed again.
        if (newID == null) {  // first time
            _oldNewVertexIDsMap.put(oldID, clusterID);
        }
    }

    /**
     * Reads the first three 8-byte doubles of the value as x, y and z. A value shorter than 24
     * bytes gives null, and any extra doubles are ignored.
     */
    Point3D getCoordinatesFromValue(byte[] data, int offset, int length) {
        final int sizeDouble = 8;
        int num_doubles = length/sizeDouble;
        if (num_doubles < 3) {  // error
            AllaTor.println("ERROR: number of coords in data = "+num_doubles+" from "+data.length+" bytes, and not 3 !!!");
            return null;
        }
        if (num_doubles > 3) {  // WARNING, extra doubles ignored
            AllaTor.println("WARNING: number of coords in data = "+num_doubles+" from "+data.length+" bytes, and not 3 !!!");
        }
        Point3D coords = new Point3D(-1,-1,-1);
        coords._x = Bytes.toDouble(data, offset+0);
        coords._y = Bytes.toDouble(data, offset+sizeDouble);
        coords._z = Bytes.toDouble(data, offset+2*sizeDouble);
        return coords;
    }

    /**
     * Reads the first four 8-byte longs as the tetrahedron's node IDs and ignores any extra longs.
     * Fewer than four gives null.
     */
    long[] getConnectivityFromValue(byte[] data, int offset, int length) {
        final int sizeLong = 8;
        final int numNodesInTetrahedron = 4;
        int num_longs = length/sizeLong;
        if (num_longs < numNodesInTetrahedron) {  // error
            AllaTor.println("ERROR: number of nodes per element in data = "+num_longs+" from "+data.length+" bytes, and not "+numNodesInTetrahedron+" (tetrahedron) !!!");
            return null;
        }
        long[] nodes = new long[numNodesInTetrahedron];
        for (int i=0; i<numNodesInTetrahedron;i++) {
            long nodeID = Bytes.toLong(data, offset+i*sizeLong);
            nodes[i] = nodeID;
        }
        return nodes;
    }

    /**
     * Counts each of the tetrahedron's four faces in the map. put returns the previous count, and
     * when there is one, the count is stored again as that count plus 1.
     */
    void addTetrahedronFacesToHash (HashMap <MR_BoundaryTriangle, Integer> trianglesMap, long [] tetrahedronNodes) {
        MR_BoundaryTriangle tri = new MR_BoundaryTriangle(tetrahedronNodes[0],tetrahedronNodes[1],tetrahedronNodes[2]);
        Integer prev = trianglesMap.put(tri, 1);
        if (prev != null) trianglesMap.put(tri, prev+1);

        tri = new MR_BoundaryTriangle(tetrahedronNodes[1],tetrahedronNodes[0],tetrahedronNodes[3]);
        prev = trianglesMap.put(tri, 1);
        if (prev != null) trianglesMap.put(tri, prev+1);

        tri = new MR_BoundaryTriangle(tetrahedronNodes[2],tetrahedronNodes[1],tetrahedronNodes[3]);
        prev = trianglesMap.put(tri, 1);
        if (prev != null) trianglesMap.put(tri, prev+1);

        tri = new MR_BoundaryTriangle(tetrahedronNodes[3],tetrahedronNodes[0],tetrahedronNodes[2]);
        prev = trianglesMap.put(tri, 1);
        if (prev != null) trianglesMap.put(tri, prev+1);
    }
    
    /**
     * Collects the nodes of every face that was counted exactly once among this row's tetrahedra.
     * Faces on the partition's cut are also seen only once here, which is why the result is
     * partial.
     */
    HashSet <Long> calculatePartialBoundary () {
        HashSet <Long> ret = new HashSet <> (1048576, 0.9f);  // 1M entries
        HashMap <MR_BoundaryTriangle, Integer> trianglesMap = new HashMap <> (1048576, 0.9f);  // 1M entries
        
        for (long [] tetrahedron : _tetrahedra) {
            addTetrahedronFacesToHash (trianglesMap, tetrahedron);
        }

        for (Map.Entry <MR_BoundaryTriangle, Integer> pair : trianglesMap.entrySet()) {
            if (pair.getValue().equals(1)) {  // boundary
                MR_BoundaryTriangle tri = pair.getKey();
                ret.add(tri._n1_org);
                ret.add(tri._n2_org);
                ret.add(tri._n3_org);
            }
        }

        return ret;
    }

    @Override
    public void map (ImmutableBytesWritable row_key, Result resultValues, Context context) throws InterruptedException, IOException {
        int myPartitionID = -1;
        byte[] fullRowKey = row_key.get();
        int row_len = row_key.getLength();
        int row_offset = row_key.getOffset();
        final int hexStrIntegerSize = 8;

        // The partition number is the last 8 bytes of the row key, read as a hex string and
        // converted to an int.
        String strPartitionID = new String (fullRowKey, row_offset+row_len-hexStrIntegerSize, hexStrIntegerSize);
        myPartitionID = Bytes.toInt(AllaTor.fromHexString(strPartitionID));

        Configuration conf = context.getConfiguration();
        _simplificationParameters.fromString(conf.get("simplificationParameters"));
        _boundingCube.fromString(conf.get("boundingCube"));
        // The simplification parameters and the bounding cube are parsed again on every call, and
        // the scale data must be defined before any vertex is scaled.
        _boundingCube.defineScaleData();

        Point3D minScaled = _boundingCube.scalePoint(_boundingCube._min);
        Point3D maxScaled = _boundingCube.scalePoint(_boundingCube._max);
        // The grid covers the configured box after scaling, split into _gridSize cells on each
        // axis, so cell IDs are computed in the same space as the scaled vertices.
        Box scaledBox = new Box(minScaled, maxScaled);  // scaled coordinates are all between [-1,1]
        _grid.set(scaledBox, _simplificationParameters._gridSize, _simplificationParameters._gridSize, _simplificationParameters._gridSize);

        // Boundary weighting applies only when _boundaryWeight is above 1.0; at 1.0 or below,
        // every vertex weighs 1.
        _use_boundary_weight =_simplificationParameters._boundaryWeight > 1.0;

        String hbaseConfigurationFile = conf.get("HBaseConfigurationFile");
        String tableName = conf.get("TableName");
        byte[] modelID = Bytes.toBytesBinary(conf.get("ModelID"));
        String analysisName = conf.get("AnalysisName");
        double stepValue = conf.getDouble("StepValue", 0);
        int resultNumber = conf.getInt("ResultNumber", 1);
        String resultType = conf.get("ResultType");
        int resultNumberOfComponents = conf.getInt("ResultNumberOfComponents", 1);
        final String qualifierPrefixFormat = "r%06dvl_";

        // Sets the component count in a static field of MR_CellInfoWithResult, so this happens
        // before any cell record is built.
        MR_CellInfoWithResult.setResultNumberOfComponents(resultNumberOfComponents);

        Cell[] lstValues = resultValues.rawCells();
        if (lstValues.length > 0) {
 
            // Make the table empty (new assign of new object)
            if (_use_hashmap) _cells = new HashMap <> (65536, 0.9f);  // 65K entries
            _tetrahedra = new ArrayList <> ();
            _vertices = new ArrayList <> ();
            _oldNewVertexIDsMap = new HashMap <> (2097152, 0.9f);  // 2M entries

            //  First pass fills the partial mesh (vertices and tetrahedra)
                    
            for (Cell cur_cell : lstValues) {
                // The first byte of the qualifier tells the cell's kind: 'c' holds a vertex's
                // coordinates and 'm' holds a tetrahedron's node list.
                byte qualPrefix = cur_cell.getQualifierArray() [cur_cell.getQualifierOffset()];
                // Test if a vertex
                if (qualPrefix == 'c') { // 0x63                              
                    long vertexID = getVertexIDfromQualifier(cur_cell.getQualifierArray(), cur_cell.getQualifierOffset(), cur_cell.getQualifierLength());
                    Point3D coords = getCoordinatesFromValue(cur_cell.getValueArray(), cur_cell.getValueOffset(), cur_cell.getValueLength());
                    MeshNode meshNode = new MeshNode(vertexID, coords);
                    _vertices.add(meshNode);
                }
                // Test if a tetrahedron (main element)
                else if (qualPrefix == 'm') { // 0x6D
                    long [] tetrahedron = getConnectivityFromValue(cur_cell.getValueArray(), cur_cell.getValueOffset(), cur_cell.getValueLength());
                    _tetrahedra.add (tetrahedron);
                }
                // Error not vertex or element
                else {
                    AllaTor.println("ERROR  wrong qualifier: "+
                        new String (cur_cell.getQualifierArray(), cur_cell.getQualifierOffset(), cur_cell.getQualifierLength()));
                }
            } // END for of FILLING the partial mesh network

            //  Get the boundary nodes if necessary (to increment node weight)
            if (_use_boundary_weight) {
                // Boundary nodes are needed only for weighting, so the face counting, with its
                // large hash maps, is skipped when weighting is off.
                _listBoundaryNodes = calculatePartialBoundary ();
            }

            // Get the results
            HashMap <Long, double []> resValues = null;
            GetPartitionResultsFromHBase getResults = new GetPartitionResultsFromHBase();
            // Fetches this partition's result vectors, keyed by vertex ID, for the configured
            // analysis, step and result.
            resValues = getResults.doGetPartitionResultsFromHBase(
                hbaseConfigurationFile,
                tableName,
                modelID,
                analysisName,
                stepValue,
                myPartitionID,
                resultNumber,
                resultType,
                resultNumberOfComponents,
                qualifierPrefixFormat);

            // Create default no-results values
            double[] noResults = new double[resultNumberOfComponents];
            // Vertices without a stored result get every component set to -Float.MAX_VALUE; this
            // still goes into their cell's sum.
            for (int ir=0;ir<noResults.length;ir++) noResults[ir] = -Float.MAX_VALUE;

            // POINT PROCESSING STEP
            //     1) Get result values
            //     2) Add the vertex coords to the auxiliary grid structure
            for (MeshNode vertex : _vertices) {
                double[] results = resValues.get(vertex._id);
                if (results == null) results = noResults;  // Fill with no results !!!                

                accumulateVertexAndResultToDecimationGridAndStoreNewID (vertex._p, vertex._id, results);
            }
            // Vertices and boundary nodes are no longer needed once every vertex is in a cell, so
            // they are dropped before the element step.
            _vertices = null;  // deletes all vertex data
            _listBoundaryNodes = null;  // deletes all boundary data

            // Send the accumulated cells to the output
            if (_cells != null) {
                for (Map.Entry <Long, MR_CellInfoWithResult> pair : _cells.entrySet()) {
                    // These are sums with their total weight, not averages; partial sums for the
                    // same cell from other partitions are merged in the combiner and reducer.
                    MR_CellInfoWithResult cellInfo = pair.getValue();  // note: not normalized
                    MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys(pair.getKey());
                    context.write(key, cellInfo);
                }
            }

            _cells = null;

            // ELEMENT PROCESSING STEP
            // At this moment the old_new_mapping is filled. So it can proceed with the elements

            long newTetraNodes [] = new long[4];
            double[] dummyResults = new double[resultNumberOfComponents];
            for (int ir=0;ir<dummyResults.length;ir++) dummyResults[ir]=0.0;
            MR_CellInfoWithResult dummyCellInfo = new MR_CellInfoWithResult(-1,0.0,0.0,0.0,0.0, dummyResults );

            for (long[] tetra : _tetrahedra) {
                // Every node of a tetrahedron must be a vertex stored in this same row, because
                // the looked-up Long is unboxed into a long.
                newTetraNodes[0] = _oldNewVertexIDsMap.get (tetra[0]);  // 0
                newTetraNodes[1] = _oldNewVertexIDsMap.get (tetra[1]);  // 1
                newTetraNodes[2] = _oldNewVertexIDsMap.get (tetra[2]);  // 2
                newTetraNodes[3] = _oldNewVertexIDsMap.get (tetra[3]);  // 3

                boolean colapsed = false;
                // If any two corners fall into the same cell, the simplified tetrahedron would be
                // flat, so it is dropped.
                if (newTetraNodes[0] == newTetraNodes[1]) colapsed = true;
                else if (newTetraNodes[0] == newTetraNodes[2]) colapsed = true;
                else if (newTetraNodes[0] == newTetraNodes[3]) colapsed = true;
                else if (newTetraNodes[1] == newTetraNodes[2]) colapsed = true;
                else if (newTetraNodes[1] == newTetraNodes[3]) colapsed = true;
                else if (newTetraNodes[2] == newTetraNodes[3]) colapsed = true;

                if (colapsed == false) {
                    MR_SimplifiedTetrahedron simpTetra = new MR_SimplifiedTetrahedron(newTetraNodes);
                    MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys(simpTetra);
                    // the value sent with an element key is a dummy cellInfo object
                    context.write(key, dummyCellInfo);
                }
            }  // iterate over all tetrahedra
        }  // end the IF the table has data
    }  // end of map function 
}
