/*
 * Turns JSON responses shaped as {"code", "msg", "result"} into Java values by reflection, and
 * turns objects back into JSON through a shared Jackson mapper. An instance holds the raw text,
 * given directly or taken from the Intent extra "results", plus optional hints from the
 * constructors: a field-name filter, a list element class, an inner-list element class and a
 * field-to-class map for nested objects. readValue parses only when code is 200, and parse picks a
 * path by the requested class: plain value, Date, List, PageBean or reflected bean. The static
 * helpers call one another for nested data, and most errors are swallowed, leaving defaults, null
 * or a partial list.
 */
package com.taobao.fario.utils;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.fario.beans.PageBean;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {
    /**
     * Raw JSON text; parse works from this again rather than from resultObj.
     */
    private String content;
    /**
     * Stays null when the Intent is null or the text is not a JSON object, so the status methods
     * then return false or null.
     */
    private JSONObject resultObj;
    /**
     * Field name to nested class; when non-empty it wins over attrs for List results and sends
     * non-list, non-plain bean fields through the four-argument jsonToObject.
     */
    private HashMap<String, Class<?>> attrsType;
    /**
     * Names of the only fields to fill; null or empty means every field.
     */
    private List<String> attrs;
    /**
     * Element class for List results, and for every List field of a bean, where it overrides the
     * field's own generic type.
     */
    private Class<?> attrType;
    /**
     * Element class of the inner lists when the result is a list of lists, that is when attrType
     * is List.class.
     */
    private Class<?> subAttrType;

    /**
     * With a null Intent every field stays null, so isRequestSucceed is false and readValue
     * returns null without parsing.
     */
    public ParseJson(Intent intent) {
        if (intent == null)
            return;

        try {
            content = intent.getStringExtra("results");
            resultObj = new JSONObject(content);
        } catch (Exception e) {
            // Bad or missing JSON is only logged, with the raw text as the message, and resultObj
            // stays null.
            Log.w(TAG, content, e);
        }
    }

    public ParseJson(String content) {
        this.content = content;

        try {
            resultObj = new JSONObject(content);
        } catch (Exception e) {
            Log.w(TAG, content, e);
        }
    }

    /**
     * The constructors from here on run a base constructor first and then store their hints; hints
     * they do not take stay null.
     */
    public ParseJson(Intent intent, List<String> attrs) {
        this(intent);
        this.attrs = attrs;
    }

    public ParseJson(String content, List<String> attrs) {
        this(content);
        this.attrs = attrs;
    }

    public ParseJson(Intent intent, Class<?> attrType) {
        this(intent);
        this.attrType = attrType;
    }

    public ParseJson(String content, Class<?> attrType) {
        this(content);
        this.attrType = attrType;
    }

    public ParseJson(Intent intent, Class<?> attrType, Class<?> subAttrType) {
        this(intent);
        this.attrType = attrType;
        this.subAttrType = subAttrType;
    }

    public ParseJson(String content, Class<?> attrType, Class<?> subAttrType) {
        this(content);
        this.attrType = attrType;
        this.subAttrType = subAttrType;
    }

    public ParseJson(Intent intent, Class<?> attrType, List<String> attrs) {
        this(intent, attrType);
        this.attrs = attrs;
    }

    public ParseJson(String content, Class<?> attrType, List<String> attrs) {
        this(content, attrType);
        this.attrs = attrs;
    }

    public ParseJson(String content, Class<?> attrType, HashMap<String, Class<?>> attrsType) {
        this(content, attrType);
        this.attrsType = attrsType;
    }

    /**
     * True only when "code" reads as the integer 200; a missing or non-numeric code is logged and
     * gives false.
     */
    public boolean isRequestSucceed() {
        boolean is = false;
        if (resultObj != null) {
            try {
                is = resultObj.getInt("code") == 200;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        return is;
    }

    /**
     * Same check as isRequestSucceed, but for code 404.
     */
    public boolean isNotFind() {
        boolean is = false;
        if (resultObj != null) {
            try {
                is = resultObj.getInt("code") == 404;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        return is;
    }

    /**
     * Null when there is no parsed object or no "msg" key; the failure is only logged.
     */
    public String getMsg() {
        String msg = null;
        if (resultObj != null) {
            try {
                msg = resultObj.getString("msg");
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        return msg;
    }

    /**
     * Null both when code is not 200 and when parsing fails, so callers cannot tell these cases
     * apart from the result alone.
     */
    public <T> T readValue(Class<T> valueType) {
        T obj = null;
        if (isRequestSucceed()) {
            obj = parse(valueType);
        }

        return obj;
    }

    private <T> T parse(Class<T> valueType) {
        long start = System.currentTimeMillis();
        try {
            JSONObject response = new JSONObject(content);
            // "result" is read as text, which the branches below parse again as an array or
            // object; a missing key throws and ends in null.
            String value = response.getString("result");

            if (TextUtils.isEmpty(value))
                return null;
            // Plain values come back exactly as org.json produced them, with no conversion to
            // valueType.
            if (baseClass(valueType))
                return (T) response.get("result");
            // The result is taken as milliseconds since the epoch.
            if (valueType == Date.class)
                return (T) new Date(response.getLong("result"));

            // List hints are tried in order: attrsType, then attrs, then list of lists, then plain
            // attrType.
            if (valueType == List.class) {
                if (attrsType != null && !attrsType.isEmpty()) {
                    return (T) jsonToList(value, this.attrType, this.attrsType);
                } else if (attrs != null && !attrs.isEmpty()) {
                    return (T) jsonToList(value, this.attrType, this.attrs);
                } else if (attrType == List.class) {
                    List<Object> list = new ArrayList<Object>();
                    JSONArray array = new JSONArray(value);
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        list.add(jsonToList(array.getString(i), this.subAttrType));
                    }
                    return (T) list;
                } else {
                    return (T) jsonToList(value, this.attrType);
                }
            }

            if (valueType == PageBean.class) {
                // attrType and attrs are passed on for the PageBean's list fields.
                return jsonToPageBean(value, valueType, this.attrType, this.attrs);
            }

            JSONObject obj = new JSONObject(value);
            // valueType needs a no-argument constructor that newInstance can call; otherwise the
            // whole parse returns null.
            T bean = valueType.newInstance();
            List<Field> fields = allFields(valueType);
            List<Field> filteredFields = new ArrayList<Field>();
            if (attrs != null && !attrs.isEmpty()) {
                for (Field field : fields) {
                    if (attrs.contains(field.getName()))
                        filteredFields.add(field);
                }
            } else {
                filteredFields = fields;
            }

            for (Field field : filteredFields) {
                // JSON keys must equal the Java field names; fields with no key keep their default
                // values.
                if (obj.has(field.getName())) {
                    try {
                        // Each field sits in its own try, so one failing field is skipped and the
                        // rest are still filled.
                        field.setAccessible(true);
                        Class<?> typeClass = field.getType();
                        // A set attrType is used for every List field; otherwise the field's
                        // generic argument is used, and a raw List makes that field be skipped.
                        if (typeClass == List.class) {
                            List<Object> beanList = new ArrayList<Object>();
                            if (attrType != null) {
                                beanList = jsonToList(obj.getString(field.getName()), this.attrType);
                            } else {
                                beanList = jsonToList(obj.getString(field.getName()),
                                        getListParameterizedType(field));
                            }
                            field.set(bean, beanList);
                        } else if (baseClass(typeClass)) {
                            Object val = getFieldValue(obj, field);
                            // JSON nulls are skipped, leaving the field's default. The value is
                            // converted to the field's type, e.g. a JSON 5 to a Long field.
                            if (val != null)
                                field.set(bean, mapper.convertValue(val, typeClass));
                        } else if (typeClass == Date.class) {
                            // Dates arrive as millisecond numbers.
                            field.set(bean, new Date(obj.getLong(field.getName())));
                        } else if (attrsType != null && !attrsType.isEmpty()) {
                            Object attrObj = jsonToObject(obj.getString(field.getName()), typeClass,
                                    allFields(typeClass), attrsType);
                            field.set(bean, attrObj);
                        } else {
                            Object attrObj = jsonToObject(obj.getString(field.getName()), typeClass,
                                    allFields(typeClass));
                            field.set(bean, attrObj);
                        }
                    } catch (Exception e) {

                    }
                }
            }

            return bean;
        } catch (Exception e) {
            // Any failure outside a single field, such as bad JSON or no usable constructor, ends
            // the parse with null.
            return null;
        } finally {
            // Runs on every exit, early returns and failures included, writing the class name and
            // elapsed milliseconds.
            FileUtils.addToSdCard(DEBUG_INFO, valueType.toString() + ": "
                    + (System.currentTimeMillis() - start) + "\n");
        }
    }

    public static <T> T jsonToPageBean(String content, Class<T> valueType, Class<?> attrType) {
        return jsonToPageBean(content, valueType, attrType, null);
    }

    /**
     * Fills only List fields and plain-type fields of the page bean; fields of other types are
     * ignored.
     */
    public static <T> T jsonToPageBean(String content, Class<T> valueType, Class<?> attrType,
            List<String> attrs) {
        T bean = null;
        try {
            JSONObject obj = new JSONObject(content);
            bean = valueType.newInstance();
            List<Field> fields = allFields(valueType);

            for (Field field : fields) {
                if (obj.has(field.getName())) {
                    try {
                        field.setAccessible(true);
                        Class<?> typeClass = field.getType();
                        if (typeClass == List.class) {
                            List<Object> beanList = new ArrayList<Object>();
                            if (attrType != null) {
                                // attrs filters the fields of the list elements, not the fields of
                                // the page bean itself.
                                beanList = jsonToList(obj.getString(field.getName()), attrType, attrs);
                            } else {
                                beanList = jsonToList(obj.getString(field.getName()),
                                        getListParameterizedType(field), attrs);
                            }
                            field.set(bean, beanList);
                        } else if (baseClass(typeClass)) {
                            // Plain values are stored as org.json returns them, without
                            // conversion; if reflection cannot store that value in the field, the
                            // field is skipped.
                            field.set(bean, obj.get(field.getName()));
                        }
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            // Any failure to parse or create the bean is logged and gives null.
            Log.w(TAG, e);
            bean = null;
        }

        return bean;
    }

    /**
     * Serializes with the shared mapper; any failure gives null instead of an exception.
     */
    public static String objectToJson(Object obj) {
        String json = null;
        try {
            Writer writer = new StringWriter();
            mapper.writeValue(writer, obj);
            json = writer.toString();
        } catch (Exception e) {

        }

        return json;
    }

    /**
     * Fills only the given fields. Each is handled by type in this order: Date, plain types
     * converted through the mapper, List by its generic element, Map as a one-level copy, then
     * anything else. A failing field is skipped; a failure to create the bean or parse the content
     * gives null.
     */
    public static <T> T jsonToObject(String content, Class<T> valueType, List<Field> fields) {
        T bean = null;
        try {
            bean = valueType.newInstance();
            JSONObject obj = new JSONObject(content);
            for (Field field : fields) {
                if (obj.has(field.getName())) {
                    try {
                        field.setAccessible(true);
                        Class<?> type = field.getType();
                        if (type == Date.class) {
                            Object o = getFieldValue(obj, field);
                            if (o != null)
                                field.set(bean, new Date(Long.valueOf(o.toString())));
                        } else if (baseClass(type)) {
                            Object o = getFieldValue(obj, field);
                            if (o != null)
                                field.set(bean, mapper.convertValue(o, type));
                        } else if (type == List.class) {
                            Class<?> listType = getListParameterizedType(field);
                            // The empty map sends list elements through the four-argument
                            // jsonToObject, so nested elements get no class hints.
                            field.set(bean, jsonToList(obj.getString(field.getName()), listType,
                                    new HashMap<String, Class<?>>(0)));
                        } else if (type == Map.class) {
                            // Values are copied as org.json gives them, so nested objects or
                            // arrays stay JSONObject or JSONArray.
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            JSONObject mapobj = obj.getJSONObject(field.getName());
                            Iterator<String> keys = mapobj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                map.put(key, mapobj.get(key));
                            }
                            field.set(bean, map);
                        } else {
                            // If storing the raw value fails, e.g. a JSONObject in a bean-typed
                            // field, the catch below parses the text as a nested object of the
                            // field's class.
                            try {
                                Object o = getFieldValue(obj, field);
                                if (o != null)
                                    field.set(bean, o);
                            } catch (Exception e1) {
                                Class<?> fieldType = field.getType();
                                field.set(bean, jsonToObject(obj.getString(field.getName()),
                                        fieldType, allFields(fieldType)));
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            bean = null;
        }

        return bean;
    }

    /**
     * JSON null comes back as Java null, found by its runtime class name, so callers can skip it
     * and leave the field's default.
     */
    private static Object getFieldValue(JSONObject jobject, Field field) {
        Object obj = null;
        try {
            obj = jobject.get(field.getName());
        } catch (JSONException e1) {
        }

        if (obj != null) {
            if (obj.getClass().getName().equals("org.json.JSONObject$1")) {
                obj = null;
            }
        }
        return obj;
    }

    /**
     * Returns the first type argument of a List field; a raw List throws, and an argument that is
     * not a plain class, such as List<List<X>>, fails at the cast.
     */
    public static Class<?> getListParameterizedType(Field field) {
        Type genericType = field.getGenericType();
        if (!(genericType instanceof ParameterizedType))
            throw new RuntimeException("集合属性" + field.getName() + "未使用泛型，无法取得类型");
        return (Class<?>) (((ParameterizedType) genericType).getActualTypeArguments()[0]);
    }

    /**
     * Fields named in attrTypes are parsed as nested objects of the mapped class, Date fields are
     * read from milliseconds, and everything else is stored as the raw org.json value without
     * conversion. A failing field is skipped; a failure to create the bean or parse the content
     * gives null.
     */
    public static <T> T jsonToObject(String content, Class<T> valueType, List<Field> fields,
            HashMap<String, Class<?>> attrTypes) {
        T bean = null;
        try {
            bean = valueType.newInstance();
            JSONObject obj = new JSONObject(content);
            for (Field field : fields) {
                if (obj.has(field.getName())) {
                    try {
                        field.setAccessible(true);
                        if (attrTypes.containsKey(field.getName())) {
                            Class<?> attrType = attrTypes.get(field.getName());
                            Object attrObj = jsonToObject(obj.getString(field.getName()), attrType,
                                    allFields(attrType));
                            field.set(bean, attrObj);
                        } else if (field.getType() == Date.class) {
                            field.set(bean, new Date(obj.getLong(field.getName())));
                        } else {
                            field.set(bean, obj.get(field.getName()));
                        }
                    } catch (Exception e) {

                    }
                }
            }

        } catch (Exception e) {
            bean = null;
        }

        return bean;
    }

    /**
     * Never returns null: bad content gives an empty list, and a failure part-way returns the
     * elements gathered so far.
     */
    public static List jsonToList(String content, Class valueType,
            HashMap<String, Class<?>> attrTypes) {
        List list = new ArrayList<Object>();
        try {
            JSONArray array = new JSONArray(content);
            int len = array.length();
            // Plain elements are added as org.json values; e.g. "[1,2]" with Integer.class gives
            // [1, 2].
            if (baseClass(valueType)) {
                for (int i = 0; i < len; i++) {
                    list.add(array.get(i));
                }
            } else if (valueType == Date.class) {
                for (int i = 0; i < len; i++) {
                    list.add(new Date(array.getLong(i)));
                }
            } else {
                List<Field> fields = allFields(valueType);
                for (int i = 0; i < len; i++) {
                    // Fields are gathered once for all elements; elements that fail to convert
                    // come back null and are dropped, so the list can be shorter than the array.
                    Object obj = jsonToObject(array.getString(i), valueType, fields, attrTypes);
                    if (obj != null)
                        list.add(obj);
                }
            }

        } catch (Exception e) {

        }

        return list;
    }

    public static List jsonToList(String content, Class valueType) {
        // An empty filter means every field of the element class is filled.
        return jsonToList(content, valueType, new ArrayList<String>());
    }

    /**
     * Same path as the class-map version, but elements use the three-argument jsonToObject, with
     * fields limited to the names in attrs when that list is non-empty.
     */
    public static List jsonToList(String content, Class valueType, List<String> attrs) {
        List list = new ArrayList<Object>();
        try {
            JSONArray array = new JSONArray(content);
            int len = array.length();
            if (baseClass(valueType)) {
                for (int i = 0; i < len; i++) {
                    list.add(array.get(i));
                }
            } else if (valueType == Date.class) {
                for (int i = 0; i < len; i++) {
                    list.add(new Date(array.getLong(i)));
                }
            } else {
                List<Field> fields = allFields(valueType);
                List<Field> filteredFields = new ArrayList<Field>();
                if (attrs != null && !attrs.isEmpty()) {
                    for (Field field : fields) {
                        if (attrs.contains(field.getName()))
                            filteredFields.add(field);
                    }
                } else {
                    filteredFields = fields;
                }

                for (int i = 0; i < len; i++) {
                    Object obj = jsonToObject(array.getString(i), valueType, filteredFields);
                    if (obj != null)
                        list.add(obj);

                }
            }

        } catch (Exception e) {

        }

        return list;
    }

    /**
     * Gathers the class's own declared fields first, then each superclass's, stopping before
     * Object; static and private fields are included.
     */
    public static List<Field> allFields(Class<?> valueType) {
        List<Field> fields = new ArrayList<Field>();
        Field[] declaredFields = valueType.getDeclaredFields();
        fields.addAll(Arrays.asList(declaredFields));
        // 所有属性
        Class<?> parentClazz = valueType.getSuperclass();
        while (parentClazz != null) {// 防止未定义pojo时的Object类
            if (parentClazz == Object.class)// 跳过java.lang.Object类
            {
                break;
            }
            declaredFields = parentClazz.getDeclaredFields();
            fields.addAll(Arrays.asList(declaredFields));
            parentClazz = parentClazz.getSuperclass();
        }

        return fields;
    }

    /**
     * Types taken straight from org.json values; a bean field of one of them gets the value
     * converted to its type.
     */
    private static final Class<?>[] BASECLASSES = new Class[] { int.class, Integer.class,
            long.class, Long.class, double.class, Double.class, char.class, Character.class,
            float.class, Float.class, byte.class, Byte.class, boolean.class, Boolean.class,
            String.class, BigDecimal.class };

    /**
     * Exact class match only, so e.g. Short or BigInteger is not counted as a plain type.
     */
    public static boolean baseClass(Class<?> valueType) {
        boolean is = false;
        for (Class<?> clazz : BASECLASSES) {
            if (clazz == valueType) {
                is = true;
                break;
            }
        }

        return is;
    }

    protected static final String TAG = "ParseJson";
    /**
     * One shared mapper serves field conversion and serialization for every call.
     */
    private final static ObjectMapper mapper = new ObjectMapper();
    /**
     * File name passed to FileUtils.addToSdCard for the parse timing lines.
     */
    private final static String DEBUG_INFO = "ParseJson.txt";
}
