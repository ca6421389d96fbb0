/*
 * Holds three simplification settings and reads them from text of the form "key=value;key=value".
 * Keys are matched without regard to case, and the keys toString writes can be read back by
 * fromString. A value that does not parse becomes 0 after an error is printed, but it still counts
 * as parsed. A segment whose key is unknown or that lacks exactly one '=' is only reported. For
 * example, "GridSize=10;foo" sets the grid size to 10, reports "foo", and returns true.
 */
package allator;

public class SimplificationParameters {
    int _gridSize=0;
    int _maxNumberOfElements = 0;
    /**
     * Keeps 1.0 unless BoundaryWeight is given.
     */
    double _boundaryWeight = 1.0;

    public String toString() { return "GridSize="+String.valueOf(_gridSize)+";MaximumNumberOfElements="+String.valueOf(_maxNumberOfElements)+";BoundaryWeight="+String.valueOf(_boundaryWeight); }

    /**
     * Returns 0 when the text is not an integer, so a caller can't tell a failure from a literal
     * 0.
     */
    private int readInt(String str, String errorMessagePrefix) {
        int ret_value = 0;
        try {
            ret_value = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            AllaTor.println(errorMessagePrefix + str);
        }
        return ret_value;
    }

    private double readDouble(String str, String errorMessagePrefix) {
        double ret_value = 0;
        try {
            ret_value = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            AllaTor.println(errorMessagePrefix + str);
        }
        return ret_value;
    }

    public boolean fromString(String str) {
        int numParsed = 0;
        String[] sentences = str.split(";");
        for (String s : sentences) {
            String[] pair = s.split("=");
            // "a=b=c" splits into three parts and is rejected here, and so is a segment with no
            // '='.
            if (pair.length == 2) {
                switch (pair[0].toLowerCase()) {
                case "gridsize":
                    _gridSize = readInt(pair[1], "Error getting GridSize: ");
                    numParsed++;
                    break;
                case "maximumnumberofelements":
                    _maxNumberOfElements = readInt(pair[1], "Error getting MaximumNumberOfElements: ");
                    numParsed++;
                    break;
                case "boundaryweight":
                    _boundaryWeight = readDouble(pair[1], "Error getting BoundaryWeight: ");
                    numParsed++;
                    break;
                default:
                    AllaTor.println(
                        "Error parsing Simplification parameters, unkown keyword '" + s + "'");
                }
            } else {
                AllaTor.println(
                    "Error parsing Simplification parameters, can not parse '" + s + "'");
            }
        }
        // True when at least one known key was found, even if its value failed to parse.
        return numParsed>0;
    }
}
