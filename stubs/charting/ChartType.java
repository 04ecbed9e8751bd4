/*
 * Stand-in for the chart-type enum of XCL-Charts (no registry serves it), under the name the tree's
 * ui.chart copies use: GAUGE for the gauge charts, DOUNT (the library's spelling) for the donut.
 */
package charting;

public enum ChartType {
    GAUGE,
    DOUNT
}
