/*
 * Pairs a tag with the value that App1Header.setValue writes for it.
 */
package net.sourceforge.jheader;

public class TagValue {
    final App1Header.Tag tag;
    final Object value;

    public TagValue(App1Header.Tag tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
}
