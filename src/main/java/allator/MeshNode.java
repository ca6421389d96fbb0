/*
 * Pairs a node id with its 3D position, with -1 marking a node that has no id. Every constructor
 * and setter copies the coordinates into the node's own Point3D rather than keeping the caller's
 * object or array.
 */
package allator;

public class MeshNode {
    public long _id;
    public Point3D _p = new Point3D();

    public MeshNode() {
        _id = -1;
    }
    
    public MeshNode(long id, Point3D p) {
        _id = id;
        _p.set(p);
    }
    
    public MeshNode(long id, double [] coords) {
        _id = id;
        _p.set(coords);
    }
    
    public MeshNode(long id, double x_in, double y_in, double z_in) {
        _id = id;
        _p.set(x_in, y_in, z_in);
    }

    public void set(long id, Point3D p){
        _id = id;
        _p.set(p);
    }
    
    public void set(long id, double [] coords){
        _id = id;
        _p.set(coords);
    }

    
    public void set(long id, double x_in, double y_in, double z_in){
        _id = id;
        _p.set(x_in, y_in, z_in);
    }

}
