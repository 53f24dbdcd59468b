/*
 * Checked exception that carries the dates whose UV data was invalid, together with a pair of a UV
 * data list and a flag, so the code that catches it can reach both. The four constructors mirror
 * the Exception constructors and differ only in what they pass to super. containsDate searches the
 * stored dates.
 */
package com.dallero.domain.exception;

import android.support.v4.util.Pair;

import com.dallero.data.entity.uv.UVDataInfo;

import java.util.ArrayList;

public class InvalidUvDataException extends Exception {
    public ArrayList<String> InvalidDates;
    public Pair<ArrayList<UVDataInfo>, Boolean> FilteredUvDataLst;

    public InvalidUvDataException(ArrayList<String> invalidDates, Pair<ArrayList<UVDataInfo>, Boolean> filteredUvDataLst) {
        super();
        FilteredUvDataLst = filteredUvDataLst;
        InvalidDates = invalidDates;
    }

    public InvalidUvDataException(String message, ArrayList<String> invalidDates, Pair<ArrayList<UVDataInfo>, Boolean> filteredUvDataLst) {
        super(message);
        InvalidDates = invalidDates;
        FilteredUvDataLst = filteredUvDataLst;
    }

    public InvalidUvDataException(String message, Throwable cause, ArrayList<String> invalidDates, Pair<ArrayList<UVDataInfo>, Boolean> filteredUvDataLst) {
        super(message, cause);
        InvalidDates = invalidDates;
        FilteredUvDataLst = filteredUvDataLst;
    }

    public InvalidUvDataException(Throwable cause, ArrayList<String> invalidDates, Pair<ArrayList<UVDataInfo>, Boolean> filteredUvDataLst) {
        super(cause);
        InvalidDates = invalidDates;
        FilteredUvDataLst = filteredUvDataLst;
    }

    /**
     * Matches by substring rather than equality, so any entry that merely contains the given text
     * returns true; InvalidDates must be non-null or size() throws.
     */
    public boolean containsDate(String date) {
        for (int i = 0; i < InvalidDates.size(); i++) {
            if (InvalidDates.get(i).contains(date))
                return true;
        }
        return false;
    }
}
