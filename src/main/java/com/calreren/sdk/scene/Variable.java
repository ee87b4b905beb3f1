/*
 * Serializable variable identified by name, source and an owning content or scene key. It holds a
 * type, a time to live, request and update times, and two typed PropertyValues: a default and a
 * last value. Factory methods fill in the fields, build both PropertyValues from the type and
 * register the variable with the core settings. setDefaultValue and setLastValue convert input to
 * the variable's type, and getValue prefers the last value over the default. The PropertyValues
 * are transient and are written and rebuilt by the custom writeObject and readObject.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.DateUtil;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.PropertyValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class Variable extends Node implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * invalidate and reset zero both times, and copyVar carries over only lastRequestedTime.
     */
    long lastRequestedTime;
    long lastUpdatedTime;
    String key = null;
    /**
     * Transient, so default serialization skips it; writeObject and readObject write and rebuild
     * it by hand, like defaultValue.
     */
    transient PropertyValue lastValue = null;
    String name = null;
    VarSource source = null;
    long ttl;
    VarType type = null;
    transient PropertyValue defaultValue = null;
    boolean valueIsUpdated;
    static {
        Variable.class.getSimpleName();
    }

    public Variable() {
        this.setNodeType(1);
    }

    /**
     * Maps a VarType to the type number passed to PropertyValue.ofValue. type must not be null,
     * since switching on a null enum throws NullPointerException.
     */
    private static int typeCode(VarType type) {
        switch(type) {
            case STRING: {
                return 6;
            }
            case NUMBER: {
                return 3;
            }
            case BOOLEAN: {
                return 0;
            }
            case DATE: {
                return 2;
            }
            case OBJECT: {
                return 5;
            }
        }
        return 5;
    }

    /**
     * Falls back to the current time when DateUtil cannot turn the value into a Date.
     */
    private static Date toDate(Object dateValue) {
        Date d = DateUtil.toDate(dateValue);
        if(d == null) {
            d = new Date();
        }
        return d;
    }

    /**
     * Copies other under a new name and content key. Source, type, ttl, lastRequestedTime and both
     * values are carried over, while lastUpdatedTime starts at 0. The key is regenerated, so for
     * source NONE it becomes contentKey.sourceKey, and the copy is registered under contentKey.
     */
    public static Variable copyVar(Variable other, String sourceKey, String contentKey) {
        Variable n = new Variable();
        n.source = other.source;
        n.name = sourceKey;
        n.key = Variable.generateVarKey(sourceKey, contentKey, n.source);
        // type must be set before the PropertyValues are built and filled, since typeCode and both
        // setters switch on it.
        n.type = other.type;
        n.ttl = other.ttl;
        n.lastRequestedTime = other.lastRequestedTime;
        int pType = typeCode(other.type);
        // Each PropertyValue is created empty and then filled through its setter, so the copied
        // value goes through the same type conversion as any other write.
        n.defaultValue = PropertyValue.ofValue(n, pType, null, 41);
        n.setDefaultValue(other.getDefaultValue());
        n.lastValue = PropertyValue.ofValue(n, pType, null, 40);
        n.setLastValue(other.getLastValue());
        CalrerenCore.getInstance().settings.putVariable(n, contentKey);
        return n;
    }

    /**
     * OBJECT values are written as their toString text so that readValue can parse them back;
     * other types are written as they are.
     */
    private void writeValue(ObjectOutputStream oos, Object data) throws IOException {
        if(this.type != VarType.OBJECT) {
            oos.writeObject(data);
        } else if(data == null) {
            oos.writeObject(null);
        } else {
            oos.writeObject(data.toString());
        }
    }

    /**
     * Reverses writeValue: for OBJECT the text is parsed as a map, then as a list, and left as the
     * raw string if neither parse gives a result; other types come back unchanged.
     */
    private Object readValue(Object dataValue) {
        if(dataValue != null) {
            if(this.type == VarType.OBJECT) {
                Object obj = ExpressionValues.parseMap((String)dataValue);
                if(obj == null) {
                    obj = ExpressionValues.parseList((String)dataValue);
                }
                if(obj != null) {
                    return obj;
                }
            }
            return dataValue;
        }
        return null;
    }

    /**
     * The content key is null because generateVarKey ignores it for any source but NONE; an ENV
     * key is the name plus ".ENV", e.g. "locale.ENV".
     */
    public static Variable createEnvVariable(String k, VarType type, Object defaultValue) {
        Variable n = new Variable();
        n.name = k;
        n.source = VarSource.ENV;
        n.key = Variable.generateVarKey(k, null, n.source);
        n.type = type;
        int pType = typeCode(type);
        n.defaultValue = PropertyValue.ofValue(n, pType, null, 41);
        n.setDefaultValue(defaultValue);
        n.lastValue = PropertyValue.ofValue(n, pType, null, 40);
        n.setLastValue(defaultValue);
        CalrerenCore.getInstance().settings.putVariable(n, null);
        return n;
    }

    /**
     * Scene variables use source NONE, so their key is the scene id, a dot and the name, e.g.
     * "s1.count", and they are registered under the scene id.
     */
    public static Variable createSceneVariable(String sceneVarName, SceneState sceneState, VarType type, Object defaultValue) {
        Variable n = new Variable();
        n.name = sceneVarName;
        n.source = VarSource.NONE;
        n.key = Variable.generateSceneVarKey(sceneVarName, sceneState.id);
        n.type = type;
        int pType = typeCode(type);
        n.defaultValue = PropertyValue.ofValue(n, pType, null, 41);
        n.setDefaultValue(defaultValue);
        n.lastValue = PropertyValue.ofValue(n, pType, null, 40);
        n.setLastValue(defaultValue);
        CalrerenCore.getInstance().settings.putVariable(n, sceneState.id);
        return n;
    }

    /**
     * Returns null for a null dataMap. When a variable with the generated key is already
     * registered, it is returned as it is and the rest of dataMap is ignored; otherwise a new one
     * is built, registered under sceneKey and returned.
     */
    public static Variable createVariable(String variableName, org.json.simple.JSONObject dataMap, String sceneKey) {
        Variable n;
        if(dataMap == null) {
            n = null;
        } else {
            Variable v;
            // A missing or unknown source becomes NONE, which makes the key sceneKey.variableName.
            VarSource sourceValue = VarSource.getSource(ExpressionValues.getStringOrNull(dataMap, "source"));
            String uniqueKey = Variable.generateVarKey(variableName, sceneKey, sourceValue);
            if(CalrerenCore.getInstance().settings.hasVariable(uniqueKey)) {
                v = CalrerenCore.getInstance().settings.getVariable(uniqueKey);
            } else {
                v = new Variable();
                v.name = variableName;
                v.source = sourceValue;
                v.key = uniqueKey;
                // ttl is given in seconds and stored in milliseconds
                v.setTtl((long)ExpressionValues.getInt(dataMap, "ttl", 86400) * ((long)1000));
                v.type = VarType.getType(ExpressionValues.getStringOrNull(dataMap, "type"));
                Object defaultValue = ExpressionValues.getValue(dataMap, "defaultValue");
                // A null or empty default is replaced per type: "" for STRING, 0 for NUMBER, false
                // for BOOLEAN and the current time for DATE; OBJECT has no case and keeps what was
                // read.
                if(defaultValue == null || ((defaultValue instanceof String)) && (!StringUtils.isNotEmpty((String)defaultValue))) {
                    switch (v.type) {
                        case STRING: {
                            defaultValue = "";
                            break;
                        }
                        case NUMBER: {
                            defaultValue = Integer.valueOf(0);
                            break;
                        }
                        case BOOLEAN: {
                            defaultValue = Boolean.FALSE;
                            break;
                        }
                        case DATE: {
                            defaultValue = new Date();
                            break;
                        }
                    }
                }
                int t = typeCode(v.type);
                // Here the PropertyValues are built directly from defaultValue, without the
                // conversion that setDefaultValue and setLastValue apply.
                v.defaultValue = PropertyValue.ofValue(v, t, defaultValue, 41);
                v.lastValue = PropertyValue.ofValue(v, t, defaultValue, 40);
                CalrerenCore.getInstance().settings.putVariable(v, sceneKey);
            }
            n = v;
        }
        return n;
    }

    /**
     * Prefixes the key with the content key and a slash, e.g. "c1/score"; when
     * StringUtils.isNotEmpty rejects contentKey, the key is returned alone.
     */
    public static String generateContentVarKey(String key, String contentKey) {
        if(!StringUtils.isNotEmpty(contentKey)) {
            return key;
        }
        return contentKey + '/' + key;
    }

    public static String generateSceneVarKey(String key, String sceneKey) {
        return sceneKey + '.' + key;
    }

    /**
     * NONE gives contentKey.key through generateSceneVarKey; any other source gives the key, a dot
     * and the enum name, e.g. "score.SERVER".
     */
    public static String generateVarKey(String key, String contentKey, VarSource source) {
        switch(source) {
            case NONE: {
                return Variable.generateSceneVarKey(key, contentKey);
            }
        }
        return key + '.' + source;
    }

    /**
     * Rebuilds the transient default and last value attributes after default deserialization.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // Default fields are read first so that type is known before typeCode and readValue use
        // it.
        inputStream.defaultReadObject();
        int t = typeCode(this.type);
        // The two extra objects are read in the order writeObject writes them, default then last;
        // changing one side without the other swaps or breaks the values.
        Object value = inputStream.readObject();
        this.defaultValue = PropertyValue.ofValue(this, t, readValue(value), 41);
        value = inputStream.readObject();
        this.lastValue = PropertyValue.ofValue(this, t, readValue(value), 40);
    }

    /**
     * Writes the transient default and last values after the default fields.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.defaultWriteObject();
        // defaultValue and lastValue must be non-null here, and this order must match the reads in
        // readObject.
        writeValue(outputStream, defaultValue.getValueLazily());
        writeValue(outputStream, lastValue.getValueLazily());
    }

    @Override
    public void destroy() {
        if(this.lastValue != null) {
            this.lastValue.clear();
            this.lastValue = null;
        }
        if(this.defaultValue != null) {
            this.defaultValue.clear();
            this.defaultValue = null;
        }
        this.source = null;
        this.type = null;
        this.name = null;
        this.key = null;
        super.destroy();
    }

    /**
     * Compares name through Helpers.textEquals, plus source and type only; key, ttl, times and
     * values are not compared.
     */
    public boolean equals(Variable other) {
        if(other == null || !Helpers.textEquals(this.name, other.name, false) || this.source != other.source || this.type != other.type) {
            return false;
        }
        return true;
    }

    public Object getDefaultValue() {
        if(this.defaultValue != null) {
            return this.defaultValue.getValueLazily();
        }
        return null;
    }

    /**
     * Returns the live PropertyValue, so writes made through it skip the type conversion in
     * setDefaultValue.
     */
    public PropertyValue getDefaultValueAttr() {
        return this.defaultValue;
    }

    public String getKey() {
        return this.key;
    }

    public long getLastRequestedTime() {
        return this.lastRequestedTime;
    }

    public long getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    public Object getLastValue() {
        if(this.lastValue != null) {
            return this.lastValue.getValueLazily();
        }
        return null;
    }

    public PropertyValue getLastValueAttr() {
        return this.lastValue;
    }

    public String getName() {
        return this.name;
    }

    public VarSource getSource() {
        return this.source;
    }

    public long getTtl() {
        return this.ttl;
    }

    public VarType getType() {
        return this.type;
    }

    /**
     * Returns the last value, or the default value when there is none; whole doubles come back as ints.
     */
    public Object getValue() {
        Object value = null;
        if(this.lastValue != null) {
            value = this.lastValue.getValueLazily();
        }
        if((value == null) && (this.defaultValue != null)) {
            value = this.defaultValue.getValueLazily();
        }
        if((value != null) && ((value instanceof Double))) {
            double f = ((Double)value).doubleValue();
            // A whole value such as 3.0 becomes the Integer 3, while 2.5 stays a Double.
            if(f == ((double)((int)f))) {
                value = (int)f;
            }
        }
        return value;
    }

    /**
     * Zeroes both times but keeps the last value, unlike reset.
     */
    public void invalidate() {
        this.setLastRequestedTime(0L);
        this.setLastUpdatedTime(0L);
    }

    /**
     * Writes null directly and skips setDefaultValue, which for DATE would store the current time
     * instead.
     */
    public void nullifyDefaultValue() {
        if(this.defaultValue != null) {
            this.defaultValue.setValue((Object) null);
        }
    }

    public void reset() {
        this.setLastRequestedTime(0L);
        this.setLastUpdatedTime(0L);
        // For NUMBER, a null matches no branch in setLastValue, so the stored number is kept.
        setLastValue(null);
    }

    /**
     * Converts value to the variable's type before storing it. For NUMBER only Integer and Double
     * are taken, and anything else, null included, leaves the default unchanged; for DATE, null
     * means the current time.
     */
    public void setDefaultValue(Object value) {
        switch(this.type) {
            case STRING: {
                this.defaultValue.setString(CommonUtils.toStringValue(value));
                return;
            }
            case NUMBER: {
                if(value != null) {
                    if((value instanceof Integer)) {
                        this.defaultValue.setInt(CommonUtils.toInt(value));
                    } else if((value instanceof Double)) {
                        this.defaultValue.setValue(CommonUtils.toDouble(value));
                    }
                }
                break;
            }
            case BOOLEAN: {
                this.defaultValue.setBoolean(CommonUtils.toBoolean(value));
                break;
            }
            case DATE: {
                if(value == null) {
                    this.defaultValue.setValue(new Date());
                } else {
                    this.defaultValue.setValue(value instanceof Date ? value : toDate(value));
                }
                break;
            }
            case OBJECT: {
                this.defaultValue.setValue(value);
                break;
            }
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLastRequestedTime(long lastRequestedTime) {
        this.lastRequestedTime = lastRequestedTime;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Converts like setDefaultValue, with these differences. NUMBER also takes Long, through
     * toInt, and String, parsed as a double with the current value as fallback, so "2.5" stores
     * 2.5 and "abc" keeps what was there. DATE stores null as null.
     */
    public void setLastValue(Object value) {
        switch(this.type) {
            case STRING: {
                this.lastValue.setString(CommonUtils.toStringValue(value));
                return;
            }
            case NUMBER: {
                if((value instanceof Integer)) {
                    this.lastValue.setInt(CommonUtils.toInt(value));
                } else if((value instanceof Long)) {
                    this.lastValue.setInt(CommonUtils.toInt(value));
                } else if((value instanceof Double)) {
                    this.lastValue.setValue(CommonUtils.toDouble(value));
                } else if(value instanceof String) {
                    double f = this.lastValue.getDoubleValue();
                    this.lastValue.setValue(StringUtils.parseDoubleOrDefault((String)value, f));
                }
                break;
            }
            case BOOLEAN: {
                this.lastValue.setBoolean(CommonUtils.toBoolean(value));
                break;
            }
            case DATE: {
                this.lastValue.setValue(value == null || (value instanceof Date) ? value : toDate(value));
                break;
            }
            case OBJECT: {
                this.lastValue.setValue(value);
                break;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(VarSource source) {
        this.source = source;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public void setType(VarType type) {
        this.type = type;
    }

    /**
     * True when value differs from the stored last value by Helpers.objectEquals; lastValue must
     * not be null.
     */
    public boolean shouldUpdateLastValue(Object value) {
        return !(Helpers.objectEquals(value, this.lastValue.getValueLazily()));
    }
}
