/*
 * Integration tests that start ZooKeeper and HBase mini clusters once for the whole class. They
 * create one table with the mesh and results families and write the cluster configuration to a
 * temporary hbase-site.xml for AllaTor.run to load. Each test writes mesh rows with putMesh and
 * result rows with putResults under its own model ID. None of these IDs is a prefix of another, so
 * the job's prefix scan sees only that test's rows. runJob parses the single output file into a
 * map, and the assertions check cluster coordinates, averaged results and the set of simplified
 * tetrahedra.
 */
package allator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the job through AllaTor on an HBase started in this process. The bounding box is 0..4 on
 * every axis and GridSize=2, so cluster id = i + 2*(j + 2*k) with i, j, k = 1 above 2.
 */
public class AllaTorTest {
    /**
     * As a class rule, the folder lasts across all the tests and is deleted after the last one; it
     * holds the site file and every job's output folder.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static final HBaseTestingUtility hbase = new HBaseTestingUtility();
    static final String TABLE = "mesh";
    /**
     * The result value that a vertex without a stored result adds to its cluster's average, as the
     * expectation for cluster 2 shows.
     */
    static final double NO_RESULT = -Float.MAX_VALUE;
    static String hbaseSite;
    static Table table;

    @BeforeClass
    public static void startHBase() throws Exception {
        // Turns off HBase's check that its file system supports hflush and hsync, which the local
        // file system under the mini cluster does not.
        hbase.getConfiguration().setBoolean("hbase.unsafe.stream.capability.enforce", false);
        hbase.startMiniZKCluster();
        hbase.startMiniHBaseCluster();
        table = hbase.createTable(TableName.valueOf(TABLE), new byte[][] {AllaTor.MESH_FAMILY, AllaTor.RESULTS_FAMILY});
        // The file carries the mini cluster's ZooKeeper address, so the job's connection reaches
        // this HBase instance.
        File site = folder.newFile("hbase-site.xml");
        try (OutputStream out = Files.newOutputStream(site.toPath())) {
            hbase.getConfiguration().writeXml(out);
        }
        hbaseSite = site.getPath();
    }

    @AfterClass
    public static void stopHBase() throws Exception {
        hbase.shutdownMiniCluster();
    }

    /** vertices: rows of id, x, y, z; tetrahedra: rows of four vertex ids. */
    static void putMesh(String modelID, int partitionID, double[][] vertices, long[][] tetrahedra) throws Exception {
        // Row key is the model ID followed by the partition ID's 4 bytes as 8 hex digits, e.g.
        // "tet00000001" for partition 1.
        Put put = new Put(Bytes.toBytes(modelID + AllaTor.toHexString(Bytes.toBytes(partitionID))));
        for (double[] v : vertices) {
            // One cell per vertex: the qualifier is "c_" plus the id as 8 bytes, and the value
            // holds the three coordinates as 24 bytes of doubles.
            put.addColumn(AllaTor.MESH_FAMILY, Bytes.add(Bytes.toBytes("c_"), Bytes.toBytes((long) v[0])),
                    Bytes.add(Bytes.toBytes(v[1]), Bytes.toBytes(v[2]), Bytes.toBytes(v[3])));
        }
        for (int it = 0; it < tetrahedra.length; it++) {
            long[] t = tetrahedra[it];
            // One cell per tetrahedron: the qualifier is "m_" plus its index in the array, and the
            // value holds its four vertex ids as 32 bytes.
            put.addColumn(AllaTor.MESH_FAMILY, Bytes.add(Bytes.toBytes("m_"), Bytes.toBytes((long) it)),
                    Bytes.add(Bytes.add(Bytes.toBytes(t[0]), Bytes.toBytes(t[1])), Bytes.add(Bytes.toBytes(t[2]), Bytes.toBytes(t[3]))));
        }
        table.put(put);
    }

    /** results: rows of vertex id, then its values. */
    static void putResults(String modelID, double step, int partitionID, int resultNumber, double[][] results) throws Exception {
        Put put = new Put(GetPartitionResultsFromHBase.resultRowKey(Bytes.toBytes(modelID), "static", step, partitionID));
        for (double[] r : results) {
            byte[] value = new byte[0];
            // Starts at 1 because r[0] is the vertex id; the remaining entries are the components,
            // 8 bytes each.
            for (int ic = 1; ic < r.length; ic++) value = Bytes.add(value, Bytes.toBytes(r[ic]));
            // Qualifier is r%06dvl_ formatted with the result number, e.g. r000001vl_ for result
            // 1, followed by the vertex id as 8 bytes; readsOnlyTheAskedResults passes the same
            // format.
            put.addColumn(AllaTor.RESULTS_FAMILY,
                    Bytes.add(Bytes.toBytes(String.format("r%06dvl_", resultNumber)), Bytes.toBytes((long) r[0])), value);
        }
        table.put(put);
    }

    /** Runs AllaTor on result 1 of step 1, one component, and returns its output lines parsed. */
    static Map<MR_CombinedCellAndElementKeys, Point3DWithResults> runJob(String modelID, String parameters) throws Exception {
        // One output folder per model ID, because the job refuses a folder that already exists.
        String output = new File(folder.getRoot(), modelID + "-out").getPath();
        // Box 0..4 on each axis, analysis "static", step 1.0, result 1 and one component, which
        // matches what the tests store with putResults.
        int exitCode = AllaTor.run(new String[] {hbaseSite, TABLE, modelID, parameters, "0;0;0;4;4;4",
            "static", "1.0", "1", "Scalar", "1", output});
        assertEquals(0, exitCode);
        Map<MR_CombinedCellAndElementKeys, Point3DWithResults> lines = new HashMap<>();
        for (String line : Files.readAllLines(new File(output, "part-r-00000").toPath())) {
            String[] fields = line.split("\t");
            MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys();
            Point3DWithResults value = new Point3DWithResults();
            assertTrue(key.fromString(fields[0]) && value.fromString(fields[1]));
            lines.put(key, value);
        }
        return lines;
    }

    static void assertCluster(Map<MR_CombinedCellAndElementKeys, Point3DWithResults> lines, long clusterID,
            double x, double y, double z, double result) {
        // p is null, and the next line throws, if the output has no line for this cluster.
        Point3DWithResults p = lines.get(new MR_CombinedCellAndElementKeys(clusterID));
        assertEquals(x, p._x, 1e-9);
        assertEquals(y, p._y, 1e-9);
        assertEquals(z, p._z, 1e-9);
        // The tolerance is relative because an expectation involving NO_RESULT is near -3.4e38,
        // where an absolute 1e-9 is below a double's rounding step; none of the expected results
        // is 0.
        assertEquals(result, p._resultValues[0], Math.abs(result) * 1e-9);
    }

    static Set<MR_SimplifiedTetrahedron> tetrahedra(Map<MR_CombinedCellAndElementKeys, Point3DWithResults> lines) {
        Set<MR_SimplifiedTetrahedron> set = new HashSet<>();
        // Only tetrahedron keys carry a simplified tetrahedron in _element; cluster keys are
        // skipped.
        for (MR_CombinedCellAndElementKeys key : lines.keySet()) if (key.isTetrahedron()) set.add(key._element);
        return set;
    }

    @Test
    public void simplifiesTwoPartitionsIntoAveragedClusters() throws Exception {
        // Partition 1: vertices 1 and 2 share cluster 0, so tetrahedron 1,2,3,4 collapses.
        putMesh("tet", 1, new double[][] {{1, 0.5, 0.5, 0.5}, {2, 1.5, 0.5, 0.5}, {3, 3, 0.5, 0.5}, {4, 0.5, 3, 0.5},
            {5, 0.5, 0.5, 3}}, new long[][] {{1, 3, 4, 5}, {1, 2, 3, 4}});
        // Partition 2 gives clusters 0,1,2,4 again (the same simplified tetrahedron) and 1,2,4,7.
        putMesh("tet", 2, new double[][] {{6, 1, 1, 1}, {7, 3.5, 1, 1}, {8, 1, 3.5, 1}, {9, 1, 1, 3.5}, {10, 3, 3, 3}},
            new long[][] {{6, 7, 8, 9}, {7, 8, 9, 10}});
        // Vertex 4 gets no result cell, so cluster 2 averages NO_RESULT with vertex 8's value of
        // 7.
        putResults("tet", 1.0, 1, 1, new double[][] {{1, 1}, {2, 3}, {3, 10}, {5, 4}});
        putResults("tet", 1.0, 2, 1, new double[][] {{6, 5}, {7, 20}, {8, 7}, {9, 6}, {10, 9}});

        Map<MR_CombinedCellAndElementKeys, Point3DWithResults> lines = runJob("tet", "GridSize=2;BoundaryWeight=1");

        // Five cluster lines (0, 1, 2, 4, 7) and two tetrahedron lines: clusters 0,1,2,4 come from
        // both partitions but appear once.
        assertEquals(5 + 2, lines.size());
        // x = (0.5 + 1.5 + 1) / 3 = 1, y = z = (0.5 + 0.5 + 1) / 3, and result = (1 + 3 + 5) / 3 =
        // 3.
        assertCluster(lines, 0, 1, 2.0 / 3, 2.0 / 3, 3);  // vertices 1, 2 and 6
        // Vertex 3 at (3, .5, .5) and vertex 7 at (3.5, 1, 1) both fall at i = 1, j = k = 0;
        // result = (10 + 20) / 2.
        assertCluster(lines, 1, 3.25, 0.75, 0.75, 15);  // vertices 3 and 7
        assertCluster(lines, 2, 0.75, 3.25, 0.75, (NO_RESULT + 7) / 2);  // vertex 4 has no result
        assertCluster(lines, 4, 0.75, 0.75, 3.25, 5);
        // Vertex 10 at (3, 3, 3) has i = j = k = 1, giving id 1 + 2 * (1 + 2 * 1) = 7, and is
        // alone in that cluster.
        assertCluster(lines, 7, 3, 3, 3, 9);
        Set<MR_SimplifiedTetrahedron> expected = new HashSet<>();
        expected.add(new MR_SimplifiedTetrahedron(0, 1, 2, 4));
        expected.add(new MR_SimplifiedTetrahedron(1, 2, 4, 7));
        // Partition 1's tetrahedron 1,2,3,4 is absent because it maps to clusters 0, 0, 1, 2.
        assertEquals(expected, tetrahedra(lines));
    }

    @Test
    public void weighsBoundaryVertices() throws Exception {
        // A tetrahedron split into four around inner vertex 5, which shares cluster 0 with boundary vertex 1.
        putMesh("split", 1, new double[][] {{1, 0.5, 0.5, 0.5}, {2, 3.5, 0.5, 0.5}, {3, 0.5, 3.5, 0.5},
            {4, 0.5, 0.5, 3.5}, {5, 1.5, 1.5, 1.5}}, new long[][] {{5, 2, 3, 4}, {1, 5, 3, 4}, {1, 2, 5, 4}, {1, 2, 3, 5}});
        // Vertices 2, 3 and 4 sit alone in clusters 1, 2 and 4.
        putResults("split", 1.0, 1, 1, new double[][] {{1, 2}, {2, 0}, {3, 0}, {4, 0}, {5, 6}});

        Map<MR_CombinedCellAndElementKeys, Point3DWithResults> lines = runJob("split", "GridSize=2;BoundaryWeight=3");

        // (3 * vertex 1 + vertex 5) / 4, where the plain average would give 1 and result 4.
        assertCluster(lines, 0, 0.75, 0.75, 0.75, 3);
        // Four clusters and one tetrahedron: each of the other three tetrahedra contains vertices
        // 1 and 5, both in cluster 0, so it collapses.
        assertEquals(4 + 1, lines.size());
    }

    @Test
    public void refusesWrongArguments() throws Exception {
        // Three arguments fail the count check before anything is parsed.
        assertEquals(2, AllaTor.run(new String[] {hbaseSite, TABLE, "tet"}));
        // Eleven arguments, but Double.parseDouble rejects the step value "one", so the run
        // returns 2 without starting a job.
        assertEquals(2, AllaTor.run(new String[] {hbaseSite, TABLE, "tet", "GridSize=2", "0;0;0;4;4;4",
            "static", "one", "1", "Scalar", "1", "out"}));
    }

    @Test
    public void readsOnlyTheAskedResults() throws Exception {
        // Two components per vertex: vertex 1 has 1 and 2, vertex 2 has 3 and 4.
        putResults("res", 1.0, 1, 1, new double[][] {{1, 1, 2}, {2, 3, 4}});
        // Same row as the previous put but for result 2, so its qualifiers start with r000002vl_
        // and the prefix filter for result 1 skips them.
        putResults("res", 1.0, 1, 2, new double[][] {{1, 50, 60}});
        // Step 2.0 changes the hex step part of the row key, so this row is not fetched.
        putResults("res", 2.0, 1, 1, new double[][] {{1, 100, 200}});
        // Partition 2 gives a different row key as well.
        putResults("res", 1.0, 2, 1, new double[][] {{7, 70, 80}});

        // resultType "Vector" plays no part in the lookup; two components are read from each
        // value.
        HashMap<Long, double[]> results = new GetPartitionResultsFromHBase().doGetPartitionResultsFromHBase(hbaseSite,
            TABLE, Bytes.toBytes("res"), "static", 1.0, 1, 1, "Vector", 2, "r%06dvl_");

        assertEquals(2, results.size());
        assertEquals("[1.0, 2.0]", java.util.Arrays.toString(results.get(1L)));
        assertEquals("[3.0, 4.0]", java.util.Arrays.toString(results.get(2L)));
        // Partition 3 has no row, so the Get returns no cells and the map is empty.
        assertTrue(new GetPartitionResultsFromHBase().doGetPartitionResultsFromHBase(hbaseSite, TABLE,
            Bytes.toBytes("res"), "static", 1.0, 3, 1, "Vector", 2, "r%06dvl_").isEmpty());
    }
}
