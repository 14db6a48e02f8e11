/*
 * Days of the week as single-bit flags, from Sunday = 1 to Saturday = 64, so a set of days fits in
 * one int; for example, Monday|Friday = 34.
 */
package br.com.alritor.tracker;

public enum WeekDays {
    Sunday(1),
    Monday(2),
    Tuesday(4),
    Wednesday(8),
    Thursday(16),
    Friday(32),
    Saturday(64);

    private int value;
    private int pos;

    private WeekDays(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    /**
     * Matches a single flag only, so a combined mask such as 34 returns null.
     */
    public WeekDays findByValue(int value) {
        for (WeekDays weekDay : WeekDays.values()) {
            if (weekDay.getValue() == value) return weekDay;
        }
        return null;
    }

}
