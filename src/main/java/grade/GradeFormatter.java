package grade;

/**
 * Turns a usual-performance score into the grade word shown instead of the number (the scale of
 * the school grading rules: 優 90 and above, 甲 80-89, 乙 70-79, 丙 60-69, 丁 below 60).
 */
public class GradeFormatter {

    /** The grade word of score ("85.5" gives "甲"); text that is not a number comes back as is. */
    public static String format(String score) {
        if (score == null) {
            return "";
        }
        double value;
        try {
            value = Double.parseDouble(score.trim());
        } catch (NumberFormatException e) {
            return score;
        }
        if (value >= 90) return "優";
        if (value >= 80) return "甲";
        if (value >= 70) return "乙";
        if (value >= 60) return "丙";
        return "丁";
    }

    public static String toGradeText(String score) {
        return format(score);
    }
}
