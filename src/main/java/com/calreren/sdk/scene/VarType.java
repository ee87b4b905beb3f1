/*
 * Value type of a variable; getType matches a name case-insensitively and falls back to STRING for
 * null or an unknown name.
 */
package com.calreren.sdk.scene;

public enum VarType {
    BOOLEAN ,
    STRING ,
    NUMBER ,
    DATE ,
    OBJECT ;

    public static VarType getType(String voteType) {
        try {
            return VarType.valueOf(voteType.toUpperCase());
        } catch (NullPointerException localNullPointerException) {
            return VarType.STRING;
        } catch (IllegalArgumentException localIllegalArgumentException) {
        }
        return VarType.STRING;
    }
}
