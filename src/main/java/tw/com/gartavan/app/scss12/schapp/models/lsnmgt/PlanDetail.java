/*
 * Holds one student's roster row in final fields, plus a class name and a position string that can
 * change later. Setting the position also rebuilds the public positions list, so the string and
 * the list match after each setPosition call. The class number is always stored as text, whatever
 * type the caller passes in. The student id and the seat number can each be read through two
 * getters.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One student of a class list in the lesson screens: the roster data and the class duties
 * (positions) the student holds.
 */
public class PlanDetail {
    private final String birthday;
    private final String clsno;
    private final Integer stdId;
    private final String name;
    private final String seatno;
    private final String sex;
    private final String pic;
    private String className = "";
    private String position = "";
    /** The positions of {@link #getPosition()}, one per entry. */
    public List<String> positions = new ArrayList<>();

    /** clsno is the class number (or any id the list keys the class by). */
    public PlanDetail(String birthday, Object clsno, Integer stdId, String name, String seatno, String sex, String pic) {
        this.birthday = birthday;
        // String.valueOf turns any id type into text; a null argument becomes the text "null", not
        // a null field.
        this.clsno = String.valueOf(clsno);
        this.stdId = stdId;
        this.name = name;
        this.seatno = seatno;
        this.sex = sex;
        this.pic = pic;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getClsno() {
        return clsno;
    }

    public Integer getStdId() {
        return stdId;
    }

    /** The id the student's photo is stored under (the student id). */
    public Integer getPhotoId() {
        return stdId;
    }

    public String getName() {
        return name;
    }

    public String getSeatno() {
        return seatno;
    }

    /** The seat number. */
    public String getNumber() {
        return seatno;
    }

    public String getSex() {
        return sex;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** The student's positions joined by ","; "" when none. */
    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        // A null position is stored as "" so getPosition never returns null. The list is rebuilt
        // on every call: "a,b" gives [a, b], and "" gives an empty list rather than the [""] that
        // split would return. Entries are not trimmed, so "a, b" gives "a" and " b". Because
        // positions is public and replaced here, edits made to it directly are not written back to
        // the position string.
        this.position = position == null ? "" : position;
        positions = this.position.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(this.position.split(",")));
    }

    @Override
    public String toString() {
        return "PlanDetail{stdId=" + stdId + ", name=" + name + ", seatno=" + seatno + ", clsno=" + clsno
                + ", position=" + position + ", pic=" + pic + "}";
    }
}
