/*
 * Holds a time range in two independent forms, a pair of Dates and a pair of longs, and tests
 * whether a moment falls inside it. Each dateInRange overload checks only its own pair, so an
 * interval built from longs never matches a Date.
 */
package esa.sentinel.ui.models;

import java.util.Date;

public class TimeInterval {
    public Date start;
    public Date end;

    public long Lstart;
    public long Lend;

    public TimeInterval()
    {

    }

    public TimeInterval(long start, long end)
    {
        this.Lstart = start;
        this.Lend = end;
    }

    public TimeInterval(Date start, Date end)
    {
        this.start = start;
        this.end = end;
    }

    /**
     * Both ends are inclusive, and a zero bound counts as unset and returns false. For example,
     * with bounds 100 and 200, 200 is in range and 201 is not.
     */
    public boolean dateInRange(long input)
    {
        boolean result = false;

        if(Lstart != 0 && Lend != 0)
        {
            if(Lstart <= input && input <= Lend)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Both ends are inclusive, and the result is false while either bound is null; input itself
     * must not be null.
     */
    public boolean dateInRange(Date input)
    {
        boolean result = false;

        if(start != null && end != null)
        {
            if(start.getTime() <= input.getTime() && input.getTime() <= end.getTime())
            {
                result = true;
            }
        }

        return result;
    }
}
