/*
 * Fixed label sets for term periods and grading features, shared as static arrays and read by
 * position; subFeatureLabels repeats three of the featureLabels entries.
 */
package app.gradebook;

public class ReportLabels {

    public static String[] termLabels = new String[]{
            "學期",
            "定期一",
            "定期二",
            "定期三"
    };

    public static String[] featureLabels = new String[]{
            "分數",
            "努力程度",
            "質性描述",
            "檔案上傳",
            "影音連結"
    };

    public static String[] subFeatureLabels = new String[]{
            "努力程度",
            "質性描述",
            "檔案上傳"
    };
}
