package au.com.belverex.api.data.account;

import au.com.belverex.utils.DateUtil;

import java.util.Date;

/**
 * A child in the member's household: name and date of birth.
 */
public class AccountChild {
    private String name;
    private Date date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Names are compared null-safely; dates are compared by calendar day through dateUtil, and two
     * missing dates match.
     */
    public boolean isSame(DateUtil dateUtil, AccountChild child) {
        boolean sameName = (name == null) ? child.name == null : name.equals(child.name);
        boolean sameDate;
        if (date == null || child.date == null) {
            sameDate = (date == null && child.date == null);
        } else {
            sameDate = dateUtil.getTimestamp(date) == dateUtil.getTimestamp(child.date);
        }
        return sameName && sameDate;
    }
}
