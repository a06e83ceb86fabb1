/*
 * Groups the pieces of an alphabetic index list. CharacterParser turns names into pinyin so a
 * caller can take an index letter from them, the three entry types carry that letter in initial,
 * sortLetter or sortKey, and their comparators all delegate to compareLetters, which sorts A to Z
 * and puts "#" last. SideBar draws the 27 index letters as a vertical strip, maps a touch's height
 * to one of them and reports each change to a listener and an overlay TextView. Each entry's
 * letter must be set before sorting, because compareLetters calls equals on it.
 */
package com.calnedor.services.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The pieces of the A-Z lists: entries indexed by the first letter of their pinyin, the
 * comparators that group them by that letter with "#" last, and the letter bar beside the list.
 */
public class SortListModel {

    /**
     * Turns Chinese characters into pinyin (first reading, lower case, no tones); other characters
     * are kept as they are.
     */
    public static class CharacterParser {

        /**
         * Lazily created single instance, guarded by the synchronized getInstance.
         */
        private static CharacterParser instance;
        /**
         * Configured once in the constructor and reused for every character that toPinyin
         * converts.
         */
        private HanyuPinyinOutputFormat format;

        private CharacterParser() {
            format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            // WITH_V writes the ü vowel as v, so the pinyin itself uses only ASCII letters.
            format.setVCharType(HanyuPinyinVCharType.WITH_V);
        }

        /**
         * synchronized so that two threads calling it first at the same time cannot each build a
         * separate parser.
         */
        public static synchronized CharacterParser getInstance() {
            if (instance == null) {
                instance = new CharacterParser();
            }
            return instance;
        }

        /** 汉字转换成拼音, e.g. "北京" gives "beijing". */
        public String toPinyin(String text) {
            StringBuilder sb = new StringBuilder();
            // text must not be null; an empty string yields an empty result.
            for (char c : text.toCharArray()) {
                String[] readings = null;
                try {
                    // pinyin4j returns null for characters that are not Chinese and one string per
                    // reading for characters with several; the exception is swallowed and then
                    // handled like a null result, so the character is copied as it is.
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                }
                if (readings != null && readings.length > 0) {
                    // Only the first reading is kept, so a character with several readings always
                    // maps to the same one whatever its context.
                    sb.append(readings[0]);
                } else {
                    // Characters with no reading, such as digits or Latin letters, are copied
                    // unchanged and not lower-cased, so "京A1" becomes "jingA1".
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Orders by index letter, A to Z, with "#" after every letter.
     */
    private static int compareLetters(String a, String b) {
        // Equal letters, including two "#", return 0 before the "#" checks, so "#" against "#"
        // does not return 1.
        if (a.equals(b)) {
            return 0;
        } else if (a.equals("#")) {
            // Only a is "#", so it sorts after b.
            return 1;
        } else if (b.equals("#")) {
            return -1;
        }
        // Neither is "#": plain String order, so "B" against "D" gives a negative value; this is
        // case-sensitive, so a lower-case "a" would sort after every upper-case letter.
        return a.compareTo(b);
    }

    /**
     * City or travel entry of CitySortActivity, returned to its caller in the "model" extra.
     */
    public static class CitySortModel implements Serializable {

        private int id;
        private String name;
        /**
         * Null until setSortLetter runs; CitySortModelComparator needs it set on every entry it
         * compares.
         */
        private String sortLetter;

        public CitySortModel(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSortLetter() {
            return sortLetter;
        }

        public void setSortLetter(String sortLetter) {
            this.sortLetter = sortLetter;
        }
    }

    /**
     * Orders entries by sortLetter only, so entries with the same letter compare equal and keep
     * their input order under a stable sort such as Collections.sort.
     */
    public static class CitySortModelComparator implements Comparator<CitySortModel> {
        @Override
        public int compare(CitySortModel o1, CitySortModel o2) {
            return compareLetters(o1.getSortLetter(), o2.getSortLetter());
        }
    }

    /**
     * City or country entry: name is the shown name, initial the index letter; countryId and
     * countryName carry its country.
     */
    public static class SortEntry {

        private String id;
        private String name;
        /**
         * Set apart from name, after construction; SortEntryComparator reads only this field.
         */
        private String initial;
        /**
         * countryId and countryName are optional extras set after construction and stay null until
         * then.
         */
        private String countryId;
        private String countryName;

        public SortEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getInitial() {
            return initial;
        }

        public void setInitial(String initial) {
            this.initial = initial;
        }

        public String getCountryId() {
            return countryId;
        }

        public void setCountryId(String countryId) {
            this.countryId = countryId;
        }

        public String getCountryName() {
            return countryName;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }
    }

    /**
     * Same ordering as the other comparators, keyed on initial.
     */
    public static class SortEntryComparator implements Comparator<SortEntry> {
        @Override
        public int compare(SortEntry o1, SortEntry o2) {
            return compareLetters(o1.getInitial(), o2.getInitial());
        }
    }

    /**
     * Card of MyCardPackageActivity: t1 and t2 are the shop's opening hours, sortKey the index
     * letter.
     */
    public static class SortItem {

        private int id;
        private String shopName;
        private String cardNumber;
        private String area;
        private String phone;
        private String address;
        private String t1;
        private String t2;
        /**
         * The only field SortItemComparator reads, so it must be set on every item before sorting.
         */
        private String sortKey;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getShopName() {
            return shopName;
        }

        public void setShopName(String shopName) {
            this.shopName = shopName;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public void setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getT1() {
            return t1;
        }

        public void setT1(String t1) {
            this.t1 = t1;
        }

        public String getT2() {
            return t2;
        }

        public void setT2(String t2) {
            this.t2 = t2;
        }

        public String getSortKey() {
            return sortKey;
        }

        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }
    }

    public static class SortItemComparator implements Comparator<SortItem> {
        @Override
        public int compare(SortItem o1, SortItem o2) {
            return compareLetters(o1.getSortKey(), o2.getSortKey());
        }
    }

    /**
     * The letter bar on the right of an A-Z list. Touching or sliding over it reports the letter
     * under the finger and shows it in the overlay text view until the finger lifts.
     */
    public static class SideBar extends View {

        /**
         * 27 rows: A to Z, then "#". onDraw and onTouchEvent both divide the view height by this
         * length, so the drawn rows and the touch zones line up.
         */
        public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

        public interface LetterChangedListener {
            void onTouchingLetterChanged(String s);
        }

        /**
         * The listener and textView are both optional; each use checks for null.
         */
        private LetterChangedListener listener;
        private TextView textView;
        /**
         * In sp and converted to pixels on every draw, so it follows the user's font scale.
         */
        private int fontsize = 12;
        /**
         * Index into LETTERS of the highlighted letter, or -1 while no finger is down.
         */
        private int chosen = -1;
        /**
         * One Paint reused across draws; its colour is set again for each letter.
         */
        private Paint paint = new Paint();

        public SideBar(Context context) {
            super(context);
        }

        public SideBar(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SideBar(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /** The overlay that shows the touched letter. */
        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        /** Letter size in sp. */
        public void setFontsize(int fontsize) {
            this.fontsize = fontsize;
            // Requests a redraw so the new size shows.
            invalidate();
        }

        public void setOnTouchingLetterChangedListener(LetterChangedListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each letter gets an equal slice: a 540 px tall bar gives 540 / 27 = 20 px per row.
            float rowHeight = (float) getHeight() / LETTERS.length;
            paint.setAntiAlias(true);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontsize,
                    getResources().getDisplayMetrics()));
            for (int i = 0; i < LETTERS.length; i++) {
                paint.setColor(i == chosen ? Color.RED : Color.GRAY);
                // Centres the letter horizontally using its measured width.
                float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
                // The y passed to drawText is the baseline, so each letter sits at the bottom of
                // its slice; with 20 px rows "A" is drawn at y = 20 and "#" at y = 540.
                canvas.drawText(LETTERS[i], x, rowHeight * (i + 1), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            // Lifting or cancelling clears the highlight and hides the overlay; returning true
            // still consumes the event.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                chosen = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                return true;
            }
            // Maps the touch height to a row by the same slicing as onDraw: y = 95 on a 540 px bar
            // gives 95 / 540 * 27 = 4.75, truncated to 4, "E". The cast truncates toward zero, so
            // a slightly negative y still maps to 0; only indices outside 0..26 are dropped below.
            int index = (int) (event.getY() / getHeight() * LETTERS.length);
            // Fires only when the row changes, so sliding within one letter sends a single
            // callback rather than one per move event.
            if (index != chosen && index >= 0 && index < LETTERS.length) {
                chosen = index;
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[index]);
                }
                if (textView != null) {
                    textView.setText(LETTERS[index]);
                    textView.setVisibility(View.VISIBLE);
                }
                invalidate();
            }
            // Always true, so the view keeps receiving move events for the rest of the gesture.
            return true;
        }
    }
}
