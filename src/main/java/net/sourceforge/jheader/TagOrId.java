/*
 * Wraps either a known tag or a raw numeric id, so parsed and unparsed entries can be sorted
 * together by their effective id.
 */
package net.sourceforge.jheader;

class TagOrId implements java.lang.Comparable<TagOrId> {
    public net.sourceforge.jheader.App1Header.Tag tag;
    public int id;


    public TagOrId(App1Header.Tag tag) {
        this.tag = tag;
        this.id = -1;
    }

    public TagOrId(int id) {
        this.id = id;
        this.tag = App1Header.Tag.UNKNOWN;
    }

    public boolean isParsed () {
        return tag!= App1Header.Tag.UNKNOWN;
    }

    /**
     * Compares tag.id when parsed and id otherwise, so a parsed tag with id 271 and a raw id 271
     * compare as 0.
     */
    public int compareTo(TagOrId d2) {

        if (isParsed() && d2.isParsed()) {

            if (tag.id < d2.tag.id) {
                return -1;
            }
            if (tag.id > d2.tag.id) {
                return 1;
            }
            return 0;
        } else if (isParsed() && !d2.isParsed()) {
            if (tag.id < d2.id) {
                return -1;
            }
            if (tag.id > d2.id) {
                return 1;
            }
            return 0;
        } else if (!isParsed() && d2.isParsed()) {
            if (id < d2.tag.id) {
                return -1;
            }
            if (id > d2.tag.id) {
                return 1;
            }
            return 0;

        } else {
            if (id < d2.id) {
                return -1;
            }
            if (id > d2.id) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Requires both fields to match, so the pair above is not equal here; it takes a TagOrId, so
     * it overloads rather than overrides Object.equals.
     */
    public boolean equals(TagOrId d2) {

        return tag == d2.tag && id == d2.id;
    }


}
