/*
 * Plain holder pairing a string key with a string value.
 */
package app.lesson.ui;

public class KeyValue {
    public String key;
    public String value;
}
