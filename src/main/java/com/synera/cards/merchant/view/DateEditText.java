/*
 * Makes the field a DD/MM/YYYY date entry. Each edit is stripped to digits, filled out with the
 * DDMMYYYY mask and rewritten with slashes, and once eight digits exist a Calendar clamps them to
 * a real date. The field listens to its own text (registered in init) and does all the work in
 * onTextChanged.
 */
package com.synera.cards.merchant.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Calendar;

public class DateEditText extends EditText implements TextWatcher {

    public DateEditText(Context context) {
        super(context);
        init();
    }

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DateEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
        addTextChangedListener(this);
    }

    /**
     * Last text this class wrote; onTextChanged compares against it to skip the callback caused by
     * its own setText.
     */
    private String current = "";
    private String ddmmyyyy = "DDMMYYYY";
    private Calendar cal = Calendar.getInstance();

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String date = s.toString();
        // The equality check stops recursion, because setText below fires onTextChanged again with
        // exactly current.
        if (date == null || date.isEmpty()) return;
        else if (date.equals(current)) return;
        String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
        String cleanC = current != null && !current.isEmpty() ? current.replaceAll("[^\\d.]|\\.", "") : "";

        int cl = clean.length();
        // Cursor index is the digit count plus one per slash passed, e.g. 3 digits run the loop
        // once and give 4, just after "12/3".
        int sel = cl;
        for (int i = 2; i <= cl && i < 6; i += 2) {
            sel++;
        }
        //Fix for pressing delete next to a forward slash
        if (clean.equals(cleanC)) sel--;

        if (clean.length() < 8){
            // Fills the missing positions from the mask, e.g. "123" becomes "123MYYYY", shown as
            // "12/3M/YYYY".
            clean = clean + ddmmyyyy.substring(clean.length());
        }else{
            //This part makes sure that when we finish entering numbers
            //the date is correct, fixing it otherwise
            int day  = Integer.parseInt(clean.substring(0,2));
            int mon  = Integer.parseInt(clean.substring(2,4));
            int year = Integer.parseInt(clean.substring(4,8));

            // Month is clamped to 1–12 and year to 1900–2100, then day is capped at that month's
            // length, e.g. 31022013 becomes 28/02/2013.
            mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
            cal.set(Calendar.MONTH, mon-1);
            year = (year<1900)?1900:(year>2100)?2100:year;
            cal.set(Calendar.YEAR, year);
            // ^ first set year for the line below to work correctly
            //with leap years - otherwise, date e.g.. 29/02/2012
            //would be automatically corrected to 28/02/2012

            day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
            clean = String.format("%02d%02d%02d",day, mon, year);
        }

        clean = String.format("%s/%s/%s", clean.substring(0, 2),
                clean.substring(2, 4),
                clean.substring(4, 8));

        current = clean;
        setText(current);
        // Caps the cursor at the 10-character text, e.g. nine pasted digits give sel 11 but the
        // cursor lands at 10.
        setSelection(Math.min(sel, current.length()));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
