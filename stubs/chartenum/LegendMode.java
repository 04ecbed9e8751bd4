/*
 * Stand-in for the legend setting of XCL-Charts (no registry serves it), under the name the tree
 * uses: ROW shows the legend as a row of colour keys under the plot, HIDE leaves it out.
 */
package chartenum;

public enum LegendMode {
    ROW,
    HIDE
}
