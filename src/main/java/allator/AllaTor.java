/*
 * Validates eleven command-line arguments, stores them in a Hadoop configuration, and runs one
 * in-process MapReduce job. The job scans a model's mesh rows from HBase, sends them through the
 * mapper and combiner, and has one reducer write them to a single text file. run then reads that
 * file back, checks that every line parses as a key and a point with results, and counts the
 * vertex and tetrahedron lines. The hex helpers wrap HBase Bytes and are used to build row keys.
 * The exit code is 2 for bad arguments, 1 for a failed job or unparsable output, and 0 otherwise.
 */
package allator;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Runs the simplification job on one model of an HBase table and reports what it wrote.
 */
public class AllaTor {
    /** Column family of the mesh rows (vertex and tetrahedron cells). */
    static final byte[] MESH_FAMILY = Bytes.toBytes("M");
    /** Column family of the result rows. */
    static final byte[] RESULTS_FAMILY = Bytes.toBytes("R");

    /**
     * The argument order in this text matches the indexes run reads, args[0] to args[10].
     */
    static final String USAGE = "Usage: AllaTor <hbase-site.xml> <table> <model ID> <simplification parameters,"
            + " e.g. GridSize=4;BoundaryWeight=1> <bounding box minx;miny;minz;maxx;maxy;maxz> <analysis name>"
            + " <step value> <result number> <result type> <number of result components> <output folder>";

    static void println(String str) {
        System.out.println(str);
    }

    /** Two hex digits a byte. */
    static String toHexString(byte[] bytes) {
        return Bytes.toHex(bytes);
    }

    /** The bytes from start to the end, as hex. */
    static String toHexStringStart(byte[] bytes, int start) {
        return Bytes.toHex(bytes, start, bytes.length - start);
    }

    /**
     * Inverse of toHexString: each pair of hex digits gives one byte.
     */
    static byte[] fromHexString(String str) {
        return Bytes.fromHex(str);
    }

    /**
     * The process exits with run's code: 2, 1 or 0.
     */
    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /** Returns the exit code: 0 when the job ran and its output parses. */
    static int run(String[] args) throws Exception {
        SimplificationParameters simplificationParameters = new SimplificationParameters();
        Box boundingBox = new Box();
        double stepValue;
        int resultNumber, resultNumberOfComponents;
        try {
            // Every check throws the same exception, so a single handler prints the usage; a grid
            // size below 1 is refused here.
            if (args.length != 11 || !simplificationParameters.fromString(args[3])
                    || simplificationParameters._gridSize < 1 || !boundingBox.fromString(args[4])) {
                throw new IllegalArgumentException();
            }
            // parseDouble and parseInt throw NumberFormatException, a subclass of
            // IllegalArgumentException, so a value like "one" also reaches the usage branch.
            stepValue = Double.parseDouble(args[6]);
            resultNumber = Integer.parseInt(args[7]);
            resultNumberOfComponents = Integer.parseInt(args[9]);
            if (resultNumberOfComponents < 1) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            println(USAGE);
            return 2;
        }

        Configuration conf = HBaseConfiguration.create();
        // Loads the cluster settings from the given hbase-site.xml on top of the defaults.
        conf.addResource(new Path(args[0]));
        // Runs the mappers and the reducer inside this JVM instead of submitting them to a
        // cluster.
        conf.set("mapreduce.framework.name", "local");
        // The tasks get every argument through the job configuration, with the parameters and the
        // box stored in their toString form.
        conf.set("simplificationParameters", simplificationParameters.toString());
        conf.set("boundingCube", boundingBox.toString());
        conf.set("HBaseConfigurationFile", args[0]);
        conf.set("TableName", args[1]);
        conf.set("ModelID", args[2]);
        conf.set("AnalysisName", args[5]);
        conf.setDouble("StepValue", stepValue);
        conf.setInt("ResultNumber", resultNumber);
        conf.set("ResultType", args[8]);
        conf.setInt("ResultNumberOfComponents", resultNumberOfComponents);

        Job job = Job.getInstance(conf, "AllaTor " + args[1] + " " + args[2]);
        // The model's mesh rows only: the result rows have no cell in the mesh family.
        Scan scan = new Scan().setStartStopRowForPrefixScan(Bytes.toBytesBinary(args[2])).addFamily(MESH_FAMILY);
        // Sets the map output key and value classes; the final false stops TableMapReduceUtil from
        // adding dependency jars to the job.
        TableMapReduceUtil.initTableMapperJob(args[1], scan, CalculateSimplifiedCoordsResultsMapper.class,
                MR_CombinedCellAndElementKeys.class, MR_CellInfoWithResult.class, job, false);
        job.setCombinerClass(CalculateSimplifiedCoordsResultsCombiner.class);
        job.setReducerClass(CalculateSimplifiedCoordsResultsReducer.class);
        // One reduce task produces exactly one output file, part-r-00000, which is the only file
        // read below.
        job.setNumReduceTasks(1);
        job.setOutputFormatClass(TextOutputFormat.class);
        job.setOutputKeyClass(MR_CombinedCellAndElementKeys.class);
        job.setOutputValueClass(Point3DWithResults.class);
        // FileOutputFormat refuses an output folder that already exists, so each run needs a new
        // one.
        FileOutputFormat.setOutputPath(job, new Path(args[10]));

        // Times only waitForCompletion; the value returned by stop is printed as seconds.
        Crono crono = new Crono();
        if (!job.waitForCompletion(true)) {
            println("ERROR: the simplification job failed");
            return 1;
        }
        double seconds = crono.stop();

        int numVertices = 0, numTetrahedra = 0;
        // TextOutputFormat writes the key's toString, a tab and the value's toString, so each half
        // must parse back with fromString.
        for (String line : Files.readAllLines(Paths.get(args[10], "part-r-00000"))) {
            String[] fields = line.split("\t");
            MR_CombinedCellAndElementKeys key = new MR_CombinedCellAndElementKeys();
            boolean ok;
            try {
                // The && short-circuits, so nothing is parsed unless there are exactly two fields;
                // a parser that throws IllegalArgumentException counts as a failure.
                ok = fields.length == 2 && key.fromString(fields[0]) && new Point3DWithResults().fromString(fields[1]);
            } catch (IllegalArgumentException e) {
                ok = false;
            }
            if (!ok) {
                println("ERROR: output line does not parse: " + line);
                return 1;
            }
            // A line whose key is neither kind still passes the parse check but is not counted.
            if (key.isCellID()) numVertices++;
            else if (key.isTetrahedron()) numTetrahedra++;
        }
        println("Simplified mesh: " + numVertices + " vertices, " + numTetrahedra + " tetrahedra, job took "
                + seconds + " s");
        return 0;
    }
}
