// Loads a small example mesh into table "mesh" of the standalone HBase of conf/hbase-site.xml
// (layout in the README): model "demo", two partitions, and result 1 of analysis "static",
// step 1, one component, for every vertex but 4.
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.*;
import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.util.Bytes;

var conf = HBaseConfiguration.create();
conf.addResource(new Path("conf/hbase-site.xml"));
var connection = ConnectionFactory.createConnection(conf);
var name = TableName.valueOf("mesh");
if (!connection.getAdmin().tableExists(name)) connection.getAdmin().createTable(TableDescriptorBuilder.newBuilder(name)
    .setColumnFamily(ColumnFamilyDescriptorBuilder.of("M")).setColumnFamily(ColumnFamilyDescriptorBuilder.of("R")).build());
var table = connection.getTable(name);

// vertices: id, x, y, z, result (NaN: none); tetrahedra: four vertex ids
void load(int partition, double[][] vertices, long[][] tetrahedra) throws Exception {
    String partitionHex = Bytes.toHex(Bytes.toBytes(partition));
    Put mesh = new Put(Bytes.toBytes("demo" + partitionHex));
    Put results = new Put(Bytes.toBytes("demo" + "static" + Bytes.toHex(Bytes.toBytes(1.0)) + partitionHex));
    for (double[] v : vertices) {
        byte[] id = Bytes.toBytes((long) v[0]);
        mesh.addColumn(Bytes.toBytes("M"), Bytes.add(Bytes.toBytes("c_"), id),
            Bytes.add(Bytes.toBytes(v[1]), Bytes.toBytes(v[2]), Bytes.toBytes(v[3])));
        if (!Double.isNaN(v[4])) results.addColumn(Bytes.toBytes("R"), Bytes.add(Bytes.toBytes("r000001vl_"), id), Bytes.toBytes(v[4]));
    }
    for (long[] t : tetrahedra) {
        mesh.addColumn(Bytes.toBytes("M"), Bytes.add(Bytes.toBytes("m_"), Bytes.toBytes(t[0])),
            Bytes.add(Bytes.add(Bytes.toBytes(t[0]), Bytes.toBytes(t[1])), Bytes.add(Bytes.toBytes(t[2]), Bytes.toBytes(t[3]))));
    }
    table.put(mesh);
    table.put(results);
}

load(1, new double[][] {{1, 0.5, 0.5, 0.5, 1}, {2, 1.5, 0.5, 0.5, 3}, {3, 3, 0.5, 0.5, 10}, {4, 0.5, 3, 0.5, Double.NaN},
    {5, 0.5, 0.5, 3, 4}}, new long[][] {{1, 3, 4, 5}, {2, 1, 3, 4}});
load(2, new double[][] {{6, 1, 1, 1, 5}, {7, 3.5, 1, 1, 20}, {8, 1, 3.5, 1, 7}, {9, 1, 1, 3.5, 6}, {10, 3, 3, 3, 9}},
    new long[][] {{6, 7, 8, 9}, {7, 8, 9, 10}});
connection.close();
System.out.println("Loaded model demo into table mesh");
/exit
