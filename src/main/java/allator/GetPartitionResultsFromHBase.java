package allator;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads one partition's result values from its result row (layout in the README).
 */
public class GetPartitionResultsFromHBase {

    /**
     * Model ID, analysis name, the step value's 8 bytes as hex, then the partition ID as 8 hex
     * digits, like the mesh row of that partition.
     */
    static byte[] resultRowKey(byte[] modelID, String analysisName, double stepValue, int partitionID) {
        // Model "tet", analysis "static", step 1.0 and partition 1 give "tet" +
        // "static3ff0000000000000" + "00000001". Bytes.toHex writes lowercase digits.
        return Bytes.add(modelID, Bytes.toBytes(analysisName + AllaTor.toHexString(Bytes.toBytes(stepValue))
                + AllaTor.toHexString(Bytes.toBytes(partitionID))));
    }

    /**
     * Returns vertex ID to its resultNumberOfComponents values, for the cells whose qualifier is
     * the formatted result prefix followed by the vertex ID as 8 bytes. resultType is not part of
     * the layout.
     */
    public HashMap<Long, double[]> doGetPartitionResultsFromHBase(String hbaseConfigurationFile, String tableName,
            byte[] modelID, String analysisName, double stepValue, int partitionID, int resultNumber,
            String resultType, int resultNumberOfComponents, String qualifierPrefixFormat) throws IOException {
        // Each call loads the settings file and opens and closes its own connection.
        Configuration conf = HBaseConfiguration.create();
        conf.addResource(new Path(hbaseConfigurationFile));
        // The format "r%06dvl_" with result 1 gives "r000001vl_", ten bytes.
        byte[] prefix = Bytes.toBytes(String.format(qualifierPrefixFormat, resultNumber));
        Get get = new Get(resultRowKey(modelID, analysisName, stepValue, partitionID));
        get.addFamily(AllaTor.RESULTS_FAMILY);
        // Only this result number's cells come back; other results in the same row are skipped.
        get.setFilter(new ColumnPrefixFilter(prefix));

        HashMap<Long, double[]> results = new HashMap<>();
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Table table = connection.getTable(TableName.valueOf(tableName))) {
            // A partition with no result row gives an empty map.
            for (Cell cell : table.get(get).rawCells()) {
                // The vertex ID is the 8 bytes right after the prefix.
                long vertexID = Bytes.toLong(cell.getQualifierArray(), cell.getQualifierOffset() + prefix.length);
                double[] values = new double[resultNumberOfComponents];
                for (int ic = 0; ic < resultNumberOfComponents; ic++) {
                    // Components lie back to back, 8 bytes each, with component ic at byte ic*8.
                    values[ic] = Bytes.toDouble(cell.getValueArray(), cell.getValueOffset() + ic * Double.BYTES);
                }
                results.put(vertexID, values);
            }
        }
        return results;
    }
}
