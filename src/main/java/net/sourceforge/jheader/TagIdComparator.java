/*
 * Orders tags by id and, for equal ids, by offset; only tags that match in both compare as equal.
 */
package net.sourceforge.jheader;

import java.util.Comparator;

public  class TagIdComparator implements Comparator<App1Header.Tag> {


        public TagIdComparator() {
        }




        public int compare(App1Header.Tag d1, App1Header.Tag d2) {

            if (d1.id < d2.id)
                return -1;

            if (d1.id > d2.id)
                return 1;

            if (d1.offset < d2.offset)
                return -1;

            if (d1.offset > d2.offset)
                return 1;

            return 0;
        }



}
