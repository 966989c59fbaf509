package com.vellavex.ahjenti.Utility;

import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

public class Utils {

    private Utils() {
    }

    /**
     * This method checks to see that the current system android smart
     * device is a Froyo device or higher
     */
    public static boolean hasFroyo() {
        // Can use static final constants like FROYO, declared in later versions
        // of the OS since they are inlined at compile time. This is guaranteed behavior.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * This method checks to see that the current system android smart
     * device is a Gingerbread device or higher
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * This method checks to see that the current system android smart
     * device is a Honeycomb smart device or higher
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * This method checks to see that the current system android smart
     * device is a HoneycombMR1 device or higher
     */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * This method checks to see that the current system android smart
     * device is a Jelly Bean device or higher
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * This method checks to see that the current system android smart
     * device is a Ice cream device or higher
     */
    public static boolean hasIceCream() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isVersionUpdated(String currentVersion, String nextVersion){

        boolean updated = false;

        //check the lengthe of the string parameters sent into it
        if(currentVersion.length() != nextVersion.length()){
            Log.d("Version","Something wrong with the length of both string");

            updated = false;
            return updated;
        }else{
            //check the major versions first, since its the most significant value
            Character currentCharMajor = currentVersion.charAt(0);
            Character nextCharMajor = nextVersion.charAt(0);

            String currentStringMajor =Character.toString(currentCharMajor);
            String nextStringMajor = Character.toString(nextCharMajor);

            int currentIntegerMajor = Integer.parseInt(currentStringMajor);
            int nextIntegerMajor = Integer.parseInt(nextStringMajor);

            //if the current major version is greater, it is not updated
            if(currentIntegerMajor > nextIntegerMajor){
                updated = false;
                return updated;
            }
            //a greater next major version is newer, whatever its minor and patch
            if(currentIntegerMajor < nextIntegerMajor){
                updated = true;
                return updated;
            }

            //check the minor versions next,
            Character currentCharMinor = currentVersion.charAt(2);
            Character nextCharMinor = nextVersion.charAt(2);

            String currentStringMinor =Character.toString(currentCharMinor);
            String nextStringMinor = Character.toString(nextCharMinor);

            int currentIntegerMinor = Integer.parseInt(currentStringMinor);
            int nextIntegerMinor = Integer.parseInt(nextStringMinor);

            if(currentIntegerMinor > nextIntegerMinor){
                updated = false;
                return updated;
            }
            if(currentIntegerMinor < nextIntegerMinor){
                updated = true;
                return updated;
            }

            //at this point you check the patch version for any differences
            Character currentCharPatch = currentVersion.charAt(4);
            Character nextCharPatch = nextVersion.charAt(4);

            String currentStringPatch = Character.toString(currentCharPatch);
            String nextStringPatch = Character.toString(nextCharPatch);

            int currentIntegerPatch = Integer.parseInt(currentStringPatch);
            int nextIntegerPatch = Integer.parseInt(nextStringPatch);

            if(currentIntegerPatch > nextIntegerPatch){
                updated = false;
                return updated;
            }else{
                updated = true;
                return updated;
            }
        }
    }

    public static String generateTransactionNumber(){
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(UUID.randomUUID().toString().getBytes());
        byte[] digestBytes = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<digestBytes.length;i++)
            hexString.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));

        return hexString.toString();
    }

    public static String spaceDoublePipes(String data){
        while(data.contains("||")){
            int doublePipeIndex = data.indexOf("||");

            String firstPart = "";

            String request = data;

            firstPart += request.substring(0,doublePipeIndex);

            firstPart += "|N/A|";



            request = firstPart + request.substring(doublePipeIndex + 2);

            data = request;
        }

        return  data;

    }

    // adds one space after every pipe, searching on past the pipes already spaced
    public static String spaceSinglePipe(String data){
        int searchFrom = 0;
        while(data.indexOf("|", searchFrom) >= 0){
            int doublePipeIndex = data.indexOf("|", searchFrom);

            String firstPart = "";

            String request = data;

            firstPart += request.substring(0,doublePipeIndex);

            firstPart += "| ";



            request = firstPart + request.substring(doublePipeIndex + 1);

            data = request;
            searchFrom = doublePipeIndex + 2;
        }

        return  data;

    }

    public static String customReplaceString(String data, String replaceWhat, String replaceWith){
        while(data.contains(replaceWhat)){
            int doublePipeIndex = data.indexOf(replaceWhat);

            String firstPart = "";

            String request = data;

            firstPart += request.substring(0,doublePipeIndex);

            firstPart += replaceWith;

            request = firstPart + request.substring(doublePipeIndex + replaceWhat.length());

            data = request;
        }

        return  data;

    }

    public static String generateTransactionNumber1(){
        int chunkSizeDivisor =36;

        String condenseThis = Build.VERSION.RELEASE;

        Calendar cal = new GregorianCalendar();

        long condenseThisTime = cal.getTimeInMillis();

        String condensedForm = "";

        // writes the current time in base 36, using A-Z for digits 10 to 35
        while(condenseThisTime > 0){

            long digit = condenseThisTime % chunkSizeDivisor;

            if(digit >= 10){
                int ASCII_START = 65;

                for (int i=10;i < chunkSizeDivisor;i++){

                    if(digit==new Long(i) && ASCII_START<=90){
                        condensedForm= (char)(ASCII_START)+ condensedForm;
                        break;
                    }

                    ASCII_START++;
                }

            }else{
                condensedForm = (new Long(digit)).toString() + condensedForm;
            }

            condenseThisTime /= chunkSizeDivisor;

        }

        condensedForm = condensedForm + "^"+condenseThis;

        return condensedForm;

    }

    public static String unescapeUnicode(String data){
        StringBuilder unescaped = new StringBuilder();
        int i = 0;
        int nextIndex = 0;
        for(; i+2 < data.length(); i++){
            if(data.substring(i, i+2).equals("\\u")){
                unescaped.append(data.substring(nextIndex, i));
                int chars = Integer.parseInt(data.substring(i+2, i+6), 16);
                unescaped.append(Character.toChars(chars));
                nextIndex = i+6;
                i += 5;
            }
        }
        unescaped.append(data.substring(nextIndex, data.length()));
        return unescaped.toString();
    }
}
