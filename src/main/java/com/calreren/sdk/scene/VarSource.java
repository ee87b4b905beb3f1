/*
 * Where a variable's value comes from; getSource matches a name case-insensitively and maps null
 * or an unknown name to NONE.
 */
package com.calreren.sdk.scene;

public enum VarSource {
    SERVER/** 0 */,
    CONTENT /** 1 */,
    ENV /** 2 */,
    NONE/** 3 */;

    public static VarSource getSource(String source) {
        try {
            return VarSource.valueOf(source.toUpperCase());
        } catch (NullPointerException localNullPointerException) {
            return VarSource.NONE;
        } catch (IllegalArgumentException localIllegalArgumentException) {
            return VarSource.NONE;
        }
    }
}
