/*
 * Orders tags by offset alone, so distinct tags that share an offset compare as equal.
 */
package net.sourceforge.jheader;

import java.util.Comparator;

class TagOffsetComparator implements Comparator<App1Header.Tag> {
    public TagOffsetComparator() {
    }


    public int compare(App1Header.Tag d1, App1Header.Tag d2) {

        if (d1.offset < d2.offset) {
            return -1;
        }
        if (d1.offset > d2.offset) {
            return 1;
        }


        return 0;
    }

}
