// Stand-in for the PersianDate library's PersianDate (not served): an instant, read in the Jalali calendar.
package saman.zamani.persiandate;

public class PersianDate {
    final long millis;

    public PersianDate(Long millis) {
        this.millis = millis;
    }
}
