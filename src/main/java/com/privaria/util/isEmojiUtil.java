package com.privaria.util;

public class isEmojiUtil {
    /**
     * Returns true for every char, whatever its value.
     */
    public static boolean isEmojiCharacter(char c){
        return true;
    }
}
