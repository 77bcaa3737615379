/*
 * Decodes vehicle identification numbers. lookup derives a model year from the tenth and seventh
 * characters and a make from a prefix table, and checkVIN checks length, characters and the check
 * digit. The prefix table is loaded from the wmi.plist asset into a static map when init first
 * creates the singleton. instance returns null until init has run. VINDetail is the value object
 * that callers store, and vinDetail lets holders of the singleton rebuild one from saved fields.
 */
package com.zenvitor.scanner.vin;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class VINLookup {
    private static VINLookup instance = null;
    
    private static final int VIN_YEAR_BASE_DIGIT = 9;
    private static final int VIN_YEAR_RANGE_DIGIT = 6;
    
    private static final int TAG_KEY = 1;
    private static final int TAG_STRING = 2;
    private static final String WMI_MAP_FILE = "wmi.plist";
    
    /**
     * Maps a VIN prefix of two to four characters to a make name. The map stays empty or partly
     * filled if the asset could not be read.
     */
    private static HashMap wmiMap = null;
    /**
     * VIN_ALPHABET and VIN_CHARACTER_VALUES are parallel 33-entry arrays: a character's index in
     * the alphabet selects its numeric value, so 'J' at index 18 counts as 1. I, O and Q are
     * absent, so any VIN containing them fails checkVIN.
     */
    private static final char[] VIN_ALPHABET = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
        'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y', 'Z'
    };
    
    private static final int[] VIN_CHARACTER_VALUES = new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 7,
        9, 2, 3, 4, 5, 6, 7, 8, 9
    };
    
    /**
     * One weight per VIN position. Position 8, the check digit itself, has weight 0, so it adds
     * nothing to the sum.
     */
    private static final int[] VIN_CHECK_WEIGHTS = new int[] {
        8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2
    };
    
    private final Context context;
    
    public class VINDetail {
        public final String vin;
        public final String make;
        public final String year;
        
        public VINDetail(String vin, String make, String year) {
            this.vin = vin;
            this.make = make;
            this.year = year;
        }
    }
    
    private VINLookup(Context context) {
        this.context = context;
        wmiMap = new HashMap();
        
        try {
            prepareWMIMap(wmiMap);
        
        } catch (Exception e) {
            e.printStackTrace();   
        }
    }
    
    public static VINLookup instance() {
        return instance;
    }
    
    public static void init(Context context) {
        if (instance == null) {
            instance = new VINLookup(context);
        }
    }
    
    public VINDetail vinDetail(String vin, String make, String year) {
        return new VINDetail(vin, make, year);
    }
    
    /**
     * Tries the longest prefix first (4, then 3, then 2 characters), so a more specific entry wins
     * over a shorter one. The input must have at least 10 characters, because getVINYear reads
     * index 9.
     */
    public VINDetail lookup(String vin) {
        String year = Integer.toString(getVINYear(vin));
        String make = (String) wmiMap.get(vin.substring(0, 4));
        
        if (make == null) {
            make = (String) wmiMap.get(vin.substring(0, 3));
            
            if (make == null) {
                make = (String) wmiMap.get(vin.substring(0, 2));
                
                if (make == null) {
                    make = "Unknown Make";
                }
            }
        }
        
        return new VINDetail(vin, make, year);
    }
    
    /**
     * Walks a property-list file in which each key element is followed by its value element. Text
     * inside a key element becomes the pending key and text inside a string element becomes the
     * value; the end of a string element stores the pair. Values in any other element type never
     * reach the map, and the next key replaces their key.
     */
    private void prepareWMIMap(HashMap map) throws XmlPullParserException, IOException {
        InputStream stream = context.getAssets().open(WMI_MAP_FILE);
        InputStreamReader reader = new InputStreamReader(stream);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);
        
        int eventType = parser.getEventType();
        int tagType = 0;
        String key = "";
        String string = "";
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String tagName = parser.getName();
                
                if (tagName.equals("key")) {
                    tagType = TAG_KEY;
                } else if (tagName.equals("string")) {
                    tagType = TAG_STRING;
                }
                
                break;
                
            case XmlPullParser.END_TAG:
                if (tagType == TAG_STRING) {
                    map.put(key, string);
                    key = "";
                    string = "";
                }
                
                // Resetting after every end tag stops whitespace between elements from being read
                // as key or value text.
                tagType = 0;
                break;
                
            case XmlPullParser.TEXT:
                if (tagType == TAG_KEY) {
                    key = parser.getText();
                } else if (tagType == TAG_STRING) {
                    string = parser.getText();
                }
                
                break;
            }
            
            eventType = parser.next();
        }
        
        reader.close();
    }
    
    /**
     * Reads the model-year code at index 9. Letters map to 1980–2000 and digits 1–9 map to
     * 2001–2009; any other character, such as U, Z or 0, leaves the base at 0. A letter at index 6
     * moves the year forward by 30, so code 'A' with a letter there gives 2010, and 'B' with a
     * digit there gives 1981.
     */
    private static int getVINYear(String vin) {
        int year = 0;
        
        switch(vin.charAt(VIN_YEAR_BASE_DIGIT)) {
        case 'A': year = 1980; break;
        case 'B': year = 1981; break;
        case 'C': year = 1982; break;
        case 'D': year = 1983; break;
        case 'E': year = 1984; break;
        case 'F': year = 1985; break;
        case 'G': year = 1986; break;
        case 'H': year = 1987; break;
        case 'J': year = 1988; break;
        case 'K': year = 1989; break;
        case 'L': year = 1990; break;
        case 'M': year = 1991; break;
        case 'N': year = 1992; break;
        case 'P': year = 1993; break;
        case 'R': year = 1994; break;
        case 'S': year = 1995; break;
        case 'T': year = 1996; break;
        case 'V': year = 1997; break;
        case 'W': year = 1998; break;
        case 'X': year = 1999; break;
        case 'Y': year = 2000; break;
        case '1': year = 2001; break;
        case '2': year = 2002; break;
        case '3': year = 2003; break;
        case '4': year = 2004; break;
        case '5': year = 2005; break;
        case '6': year = 2006; break;
        case '7': year = 2007; break;
        case '8': year = 2008; break;
        case '9': year = 2009; break;
        }
        
        if (!Character.isDigit(vin.charAt(VIN_YEAR_RANGE_DIGIT))) {
            year += 30;
        }
        
        return year;
    }
    
    /**
     * Returns false for any length other than 17. Each character's value is multiplied by its
     * position weight, and the sum is taken modulo 11. A result of 10 must be matched by 'X' at
     * index 8, and any other result by the digit there. For example, seventeen '1' characters give
     * 1 × 89 = 89, and 89 mod 11 = 1; index 8 is '1', so the string passes.
     */
    public static boolean checkVIN(String vin) {
        boolean valid = false;
        int sum = 0;
        
        if (17 == vin.length()) {
            for (int i = 0; i < 17; i++) {
                int j = 0;
                // j reaches VIN_ALPHABET.length when the character is not in the alphabet, which
                // includes lowercase letters.
                while (j < VIN_ALPHABET.length && VIN_ALPHABET[j] != vin.charAt(i)) {
                    j++;
                }
                
                // Indices 15 and 16 must be digits, meaning alphabet index 9 or less. Any other
                // character there, or a character outside the alphabet anywhere, returns false at
                // once.
                if (j == VIN_ALPHABET.length || (i > 14 && j > 9)) {
                    return valid;
                }
                
                sum += (VIN_CHARACTER_VALUES[j] * VIN_CHECK_WEIGHTS[i]);
            }
            
            sum %= 11;
            
            if (sum == 10 && vin.charAt(8) == 'X') {
                valid = true;
            } else if (sum < 10 && Character.getNumericValue(vin.charAt(8)) == sum) {
                valid = true;
            }
        }
        
        return valid;
    }
}
