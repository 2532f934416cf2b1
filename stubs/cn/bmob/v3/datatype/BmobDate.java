// Stand-in for Bmob's BmobDate (cn.bmob.v3.datatype): a date to compare createdAt or updatedAt with in a query.
package cn.bmob.v3.datatype;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BmobDate {

    private final String date;

    public BmobDate(Date date) {
        this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** The date as the server writes createdAt, "yyyy-MM-dd HH:mm:ss" in local time (read by the query). */
    public String getDate() {
        return date;
    }
}
