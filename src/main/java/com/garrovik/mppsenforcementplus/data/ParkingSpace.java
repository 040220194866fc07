/*
 * Models one parking space or plate-recognition hit, with its status, its ticket and
 * acknowledgement flags, and a label. The label from getNumberVar feeds both the displayed text
 * and the sort order. compareTo splits labels shaped as letters, digits, letters and compares each
 * part by the type listed in sortDescriptor, and labels of any other shape fall back to
 * legacyCompareTo. Status codes select the background drawables and the text colours.
 */
package com.garrovik.mppsenforcementplus.data;

import android.graphics.Color;
import android.util.Log;

import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParkingSpace implements Comparable<ParkingSpace> {

    public static final int LICPLATE_MAX_LENTH = 10;
    public static final String LPR = "LPR";

    /**
     * Each status carries a fixed integer code. getBackground and the colour methods switch on
     * these codes, so changing a code changes what is shown.
     */
    public enum EStatus {

        FREE(0),
        OCCUPIED(1),
        VIOLATION(2),
        EXPIRING(3);

        private int code;

        EStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code other than 1, 2 or 3 gives FREE; for example 7 and -1 both give FREE.
         */
        public static EStatus getStatus(int statusCode) {

            EStatus result = FREE;
            switch (statusCode) {
                case 0:
                    result = FREE;
                    break;
                case 1:
                    result = OCCUPIED;
                    break;
                case 2:
                    result = VIOLATION;
                    break;
                case 3:
                    result = EXPIRING;
                    break;
            }
            return result;
        }
    }

    public long lprScannedId = -1;
    public boolean isScanLpr;
    public EStatus status = EStatus.FREE;
    public boolean isTicketed;
    public boolean isAcknowledged;
    public int id = -1;
    public int uid = -1;
    public int subzoneId;
    public int parkingZoneId = -1;
    public String number;
    public int time;
    public String devName = "";
    public String licSate = "";
    public String licNumber = "";

    /**
     * Cuts the text to its first ten characters, so an eleven-character plate loses its last
     * character. Null and shorter values come back unchanged.
     */
    public static String getLicPlateCorrectUI(String value) {

        String result = value;

        if (result != null && result.length() > LICPLATE_MAX_LENTH) {
            result = result.substring(0, LICPLATE_MAX_LENTH);
        }

        return result;
    }

    public ParkingSpace() {

    }

    /**
     * A non-empty space number wins. Otherwise state and plate are joined, so state CA and plate
     * 7ABC123 give CA7ABC123, before the text passes through Utils.toUpCase.
     */
    public String getNumberVar() {
        String r;
        if (this.number != null && this.number.length() > 0) {
            r = this.number;
        } else {
            r = licSate + licNumber;
        }
        return Utils.toUpCase(r);
    }

    /**
     * A null device name counts as empty and a null plate is left out, so devName DEV1 with no
     * plate gives DEV1.
     */
    public String getDevNameAndPlate(){

        String devName = (this.devName == null)? "" : this.devName;

        return Utils.toUpCase((licNumber != null)? devName + this.licNumber : devName);
    }

    /**
     * A null status keeps the white default.
     */
    public int getBackground() {

        int r = R.drawable.kvadrat_white;

        if (this.status != null) {
            switch (this.status.getCode()) {

                // A free space that is ticketed falls through into the violation case and gets the
                // red square; an unticketed one breaks out with white.
                case 0: { // Free

                    if (this.isTicketed == false)
                        break;
                }
                case 2: // VIOLATION
                    r = R.drawable.kvadrat_red;
                    break;
                case 1: // OCCUPIED
                    r = R.drawable.kvadrat_green;
                    break;
                case 3: // EXPIRING
                    r = R.drawable.kvadrat_yellow;
                    break;
            }
        }

        return r;
    }

    public int getTextColor() {

        // Black text only when the space is free and not ticketed.
        return ((status != null && status.getCode() == 0) &&
                isTicketed == false) ? Color.BLACK : Color.WHITE;
    }

    /**
     * time / 60 is integer division done before Math.round, so 119 gives 1, not 2.
     */
    public int getTimeMin() {
        return Math.round(this.time / 60);
    }

    /**
     * EXPIRING gives yellow and OCCUPIED gives green; FREE, VIOLATION and a null status all give
     * red.
     */
    public int getTextColorByStatus() {

        int color = Color.RED;

        if (status != null) {

            if (status.code == EStatus.EXPIRING.code) {
                color = Color.YELLOW;
            } else if (status.code == EStatus.OCCUPIED.code) {
                color = Color.GREEN;
            }
        }
        return color;
    }

    /**
     * Returns null instead of throwing when the text is empty, has no digits or is out of the int
     * range.
     */
    private Integer silentToInteger(String value) {
        Integer result = null;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    @Override
    public int compareTo(ParkingSpace o) {

        return controlledCompareTo(o);
    }

    /**
     * For example, A12 against A7: the letters A are equal, then 12 against 7 is positive, so A7
     * sorts first. 12B against 12A ties on the empty letters and on 12, and then B against A
     * decides.
     */
    private int controlledCompareTo(ParkingSpace parkingSpace) {
        String myText = getNumberVar();
        String otherText = parkingSpace.getNumberVar();

        Matcher myMatcher = regexpSortMatch.matcher(myText);
        Matcher otherMatcher = regexpSortMatch.matcher(otherText);
        // Text that fits sorts before text that does not. Two that do not fit (no digits, or other
        // characters such as "-") fall back to the legacy comparison.
        if (myMatcher.matches() != otherMatcher.matches()) {
            return myMatcher.matches() ? -1 : 1;
        }
        if (myMatcher.matches() == false || otherMatcher.matches() == false) {
            Log.d("CompareSpaces", "Failed to get matches. Fallback to legacy.");
            return legacyCompareTo(parkingSpace);
        } else {
            int result = 0;
            // The loop stops at the first part that differs, so later parts only break ties.
            for (int i = 0; i < sortDescriptor.size() && result == 0; i++) {
                CompareType type = sortDescriptor.get(i);
                // Group 0 is the whole match; groups 1..3 are letters, number, letters
                String myElement = myMatcher.group(i + 1);
                String otherElement = otherMatcher.group(i + 1);

                if (type == CompareType.Alphabetical) {
                    result = myElement.compareTo(otherElement);
                } else if (type == CompareType.Numeric) {
                    try {
                        // A digit run too long for an int, such as 99999999999, throws here and
                        // passes the whole comparison to the legacy path.
                        int myNumber = Integer.valueOf(myElement);
                        int otherNumber = Integer.valueOf(otherElement);
                        result = Integer.valueOf(myNumber).compareTo(otherNumber);
                    } catch (NumberFormatException e) {
                        Log.d("CompareSpaces", "Failed to convert to number. Fallback to legacy.");
                        return legacyCompareTo(parkingSpace);
                    }
                } else {
                    Log.d("CompareSpaces", "Unknown compare type. Fallback to legacy compare.");
                    return legacyCompareTo(parkingSpace);
                }
            }
            return result;
        }
    }

    /**
     * Compares only the digits when both sides have a number that parses, for example "A-12"
     * against "X-7" gives 12 against 7. Text with such a number sorts before text without one;
     * two without compare their full text.
     */
    private int legacyCompareTo(ParkingSpace space) {
        String myText = getNumberVar();
        String otherText = space.getNumberVar();

        // All non-digits are stripped first, so 1A2 and 12 both become 12 and compare as equal.
        Integer myNumber = silentToInteger(myText.replaceAll("[^\\d]", ""));
        Integer otherNumber = silentToInteger(otherText.replaceAll("[^\\d]", ""));
        if (myNumber != null && otherNumber != null) {
            return myNumber.compareTo(otherNumber);
        }
        if (myNumber != null || otherNumber != null) {
            return myNumber != null ? -1 : 1;
        }

        return myText.compareTo(otherText);
    }

    /**
     * Appends the fields to Object's default class-and-hash text. status must be set, because its
     * toString is called.
     */
    @Override
    public String toString() {

        String value = super.toString();

        value += " -> id:" + Integer.toString(id) +
                " number:" + number +
                " licNumber:" + this.licNumber +
                " licSate:" + this.licSate +
                " subzoneId:" + Integer.toString(this.subzoneId) +
                " uid:" + Integer.toString(this.uid) +
                " time:" + Integer.toString(this.time) +
                " status:" + this.status.toString() +
                " isTicketed:" + this.isTicketed +
                " isAcknowledged:" + this.isAcknowledged +
                " isScanLpr:" + this.isScanLpr +
                " lprScannedId:" + this.lprScannedId
        ;

        return value;
    }

    /**
     * The entries line up in order with the pattern's three capture groups. There must be no more
     * entries than groups, or group(i + 1) fails.
     */
    private static final List<CompareType> sortDescriptor = Arrays.asList(
            CompareType.Alphabetical,
            CompareType.Numeric,
            CompareType.Alphabetical);
    /**
     * The whole label must match: optional ASCII letters, at least one digit, then optional ASCII
     * letters.
     */
    private static final Pattern regexpSortMatch = Pattern.compile("([a-zA-Z]*)(\\d+)([a-zA-Z]*)");
}
