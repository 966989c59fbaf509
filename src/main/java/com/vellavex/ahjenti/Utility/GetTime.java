package com.vellavex.ahjenti.Utility;

import java.util.Calendar;

public class GetTime {

    /**
     * "Good morning" before noon, "Good afternoon" before 4 pm, "Good evening" after, by the
     * device's clock.
     */
    public static String GetGreeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 12) {
            return "Good morning";
        } else if (hour < 16) {
            return "Good afternoon";
        }
        return "Good evening";
    }
}
