// Stand-in for the AMap search SDK (not served): an input-tips request.
package com.amap.api.services.help;

public class InputtipsQuery {
    final String keyword;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
    }

    /** The place list lies in one city, so this changes nothing. */
    public void setCityLimit(boolean limit) {
    }
}
