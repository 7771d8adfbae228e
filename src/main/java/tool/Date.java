/*
 * Immutable calendar date backed by LocalDate: each public constructor builds a LocalDate and
 * hands it to the private one, addDay returns a new instance, and toString always prints
 * dd.MM.yyyy, whatever pattern was used for parsing.
 */
package tool;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Календарная дата без времени суток.
 */
public class Date {
    private static final DateTimeFormatter FORMAT_TEXT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private final LocalDate value;

    private Date(final LocalDate a_value){
        this.value = a_value;
    }

    // Разбор текста по шаблону, например ("2025-12-01", "yyyy-MM-dd").
    public Date(final String a_value, final String a_format){
        this(LocalDate.parse(a_value, DateTimeFormatter.ofPattern(a_format)));
    }

    public Date(final int a_day, final int a_month, final int a_year){
        // Arguments are reordered into LocalDate's year-month-day order; an impossible date such
        // as 31.04 throws DateTimeException.
        this(LocalDate.of(a_year, a_month, a_day));
    }

    public static Date getToday(){
        return new Date(LocalDate.now());
    }

    // Новая дата, отстоящая на a_days дней; исходная не меняется.
    public Date addDay(final int a_days){
        return new Date(value.plusDays(a_days));
    }

    public boolean before(final Date a_date){
        // Strict comparison: equal dates give false.
        return value.isBefore(a_date.value);
    }

    @Override
    public String toString(){
        return value.format(FORMAT_TEXT);
    }
}
