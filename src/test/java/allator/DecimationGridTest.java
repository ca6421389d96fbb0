/*
 * Checks cell numbering and clamping on a 4 by 3 by 2 grid over -1..1, and the handling of a box
 * with a zero-extent axis.
 */
package allator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DecimationGridTest {

    @Test
    public void numbersEveryCellOnceAndClampsToTheBox() {
        DecimationGrid grid = new DecimationGrid();
        grid.set(new Box(new Point3D(-1, -1, -1), new Point3D(1, 1, 1)), 4, 3, 2);

        Set<Long> ids = new HashSet<>();
        for (int k = 0; k < 2; k++)
            for (int j = 0; j < 3; j++)
                for (int i = 0; i < 4; i++) {
                    Point3D centre = new Point3D(-1 + (i + 0.5) * 2 / 4, -1 + (j + 0.5) * 2 / 3, -1 + (k + 0.5) * 2 / 2);
                    // The offsets 0.2, -0.3 and 0.4 stay within the half cell widths 0.25, 1/3 and
                    // 0.5, so the shifted point lands in the same cell.
                    long id = grid.get_cluster_id(centre);
                    assertTrue(id >= 0 && id < 4 * 3 * 2);
                    ids.add(id);
                    // Another point of the same cell.
                    assertEquals(id, grid.get_cluster_id(centre.add(new Point3D(0.2, -0.3, 0.4))));
                }
        // 24 distinct ids, all in range, mean each cell gets its own id.
        assertEquals(4 * 3 * 2, ids.size());

        // (0.9, 0.9, 0.9) gives i = floor(1.9 / 2 * 4) = 3, j = 2, k = 1, so id = 3 + 4 * (2 + 3 *
        // 1) = 23; the points at and beyond the maximum clamp to the same indexes.
        long lastCell = grid.get_cluster_id(new Point3D(0.9, 0.9, 0.9));
        assertEquals(lastCell, grid.get_cluster_id(new Point3D(1, 1, 1)));
        assertEquals(lastCell, grid.get_cluster_id(new Point3D(5, 2, 1.5)));
        assertEquals(grid.get_cluster_id(new Point3D(-0.9, -0.9, -0.9)), grid.get_cluster_id(new Point3D(-3, -3, -3)));
    }

    @Test
    public void putsAZeroExtentAxisInItsFirstLayer() {
        Box flat = new Box();
        assertTrue(flat.fromString("0;0;4;4"));
        DecimationGrid grid = new DecimationGrid();
        grid.set(flat, 2, 2, 2);

        long[] ids = {grid.get_cluster_id(new Point3D(1, 1, 0)), grid.get_cluster_id(new Point3D(3, 1, 0)),
            grid.get_cluster_id(new Point3D(1, 3, 0)), grid.get_cluster_id(new Point3D(3, 3, 0))};
        // With k = 0 the ids are i + 2*j: (3, 1, 0) gives i = 1, id 1, and (1, 3, 0) gives j = 1,
        // id 2.
        assertEquals("[0, 1, 2, 3]", Arrays.toString(ids));
    }
}
