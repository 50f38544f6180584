/*
 * Supplies a fixed end-time string formatted as year-month-day hour:minute:second.
 */
package com.lorrarel;

public class settime {

    public String  getsettime(){

        String endTimeString = "2017-02-06 17:00:00";
        return  endTimeString;
    }

}
