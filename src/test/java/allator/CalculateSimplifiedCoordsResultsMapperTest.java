/*
 * Checks calculatePartialBoundary on four tetrahedra that split one tetrahedron around inner
 * vertex 5: each face containing 5 is shared by two of them, so only the outer vertices 1 to 4 are
 * expected.
 */
package allator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CalculateSimplifiedCoordsResultsMapperTest {

    @Test
    public void boundaryOfATetrahedronSplitAroundAnInnerVertex() {
        CalculateSimplifiedCoordsResultsMapper mapper = new CalculateSimplifiedCoordsResultsMapper();
        mapper._tetrahedra = new ArrayList<>(Arrays.asList(
            new long[] {5, 2, 3, 4}, new long[] {1, 5, 3, 4}, new long[] {1, 2, 5, 4}, new long[] {1, 2, 3, 5}));

        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)), mapper.calculatePartialBoundary());
    }
}
