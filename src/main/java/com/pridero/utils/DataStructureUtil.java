/*
 * Static helpers for the rest of the program: null-tolerant string rendering, set algebra over
 * plain collections and Trove int sets, comma-splitting of strings into trimmed lists, and
 * null-aware comparison and arithmetic over boxed numbers. The set operations all build a HashSet
 * first, then return a fixed-size list when the first argument was a List. The numeric helpers
 * pick the result type from the first non-null operand and convert the others to it. No state is
 * shared, so methods may be called in any order.
 */
package com.pridero.utils;

import com.pridero.exception.SmelterException;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataStructureUtil {
    /**
     * Joins items with a comma and no trailing comma, e.g. ["a","b"] gives "a,b"; a null item
     * appears as "null" and an empty array gives "".
     */
    public static String toString(String[] arr) {
        if (arr == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (String item : arr)
            sb.append(item).append(",");

        // Drops the comma added after the last item; the check keeps an empty array from failing.
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static String toString(Object object) {
        return object == null ? "null" : object.toString();
    }

    public static String toString(Collection<String> arr) {
        if (arr == null)
            return "null";
        return toString(arr.toArray(new String[0]));
    }

    /**
     * Null input gives null, because asList(String) returns null and the next call treats null as
     * empty; "a, b" gives a String[] of "a" and "b".
     */
    public static <T> T[] toArray(String list) {
        return toArray(asList(list));
    }

    /**
     * The first element alone decides the array type, so every element must be an instance of that
     * class, or toArray throws ArrayStoreException; null or empty input gives null.
     */
    public static <T> T[] toArray(Collection list) {
        if (list == null || list.size() == 0)
            return null;
        Object o = null;
        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            o = iterator.next();
        }

        if (o instanceof Integer) {
            return (T[]) (list.toArray(new Integer[0]));
        } else if (o instanceof String) {
            return (T[]) (list.toArray(new String[0]));
        } else if (o instanceof Float) {
            return (T[]) (list.toArray(new Float[0]));
        } else if (o instanceof Double) {
            return (T[]) (list.toArray(new Double[0]));
        } else if (o instanceof Long) {
            return (T[]) (list.toArray(new Long[0]));
        } else if (o instanceof BigDecimal) {
            return (T[]) (list.toArray(new BigDecimal[0]));
        } else if (o instanceof Date) {
            return (T[]) (list.toArray(new Date[0]));
        } else {
            // A null first element also lands here, giving an Object[].
            return (T[]) (list.toArray(new Object[0]));
        }
    }

    /**
     * Throws on the first null argument; it never returns false, so callers use it only for the
     * exception.
     */
    private static boolean notNull(Collection... sets) {
        for (Collection set : sets) {
            if (set == null)
                throw new SmelterException("null data sets");
        }
        return true;
    }

    /**
     * Keeps only the elements found in every argument. Duplicates collapse and order is lost
     * because the work is done in a HashSet. One argument gives a de-duplicated copy.
     */
    public static Collection getIntersection(Collection... sets) {
        if (sets.length == 0)
            return null;
        notNull(sets);

        Set result = new HashSet();
        for (int i = 0; i < sets.length; i++) {
            if (i == 0)
                result.addAll(sets[i]);
            else
                result.retainAll(sets[i]);
        }
        // The first argument's type alone decides the return type; a List yields a fixed-size
        // list, so callers must not add to it.
        if (sets[0] instanceof List) {
            return Arrays.asList(result.toArray(new Object[0]));
        } else {
            return result;
        }
    }

    /**
     * Works the same as the Collection version but on primitive ints; null arguments are not
     * checked here.
     */
    public static TIntHashSet getIntersection(TIntHashSet... sets) {
        if (sets.length == 0)
            return null;

        TIntHashSet result = new TIntHashSet();
        for (int i = 0; i < sets.length; i++) {
            if (i == 0)
                result.addAll(sets[i]);
            else
                result.retainAll(sets[i]);
        }
        return result;
    }

    /**
     * Collects every distinct element of all arguments, e.g. [1,2] and [2,3] give 1, 2 and 3 in
     * hash order.
     */
    public static Collection getUnion(Collection... sets) {
        if (sets.length == 0)
            return null;
        notNull(sets);
        Set result = new HashSet();
        for (Collection set : sets)
            result.addAll(set);
        if (sets[0] instanceof List) {
            return Arrays.asList(result.toArray(new Object[0]));
        } else {
            return result;
        }
    }

    public static TIntHashSet getUnion(TIntHashSet... sets) {
        if (sets.length == 0)
            return null;
        TIntHashSet result = new TIntHashSet();
        for (TIntHashSet set : sets)
            result.addAll(set);
        return result;
    }

    /**
     * Removes from the first argument everything in any later one, e.g. {1,2,3} minus {2} and {3}
     * gives {1}; only the first argument's elements can appear.
     */
    public static Collection getDifference(Collection... sets) {
        if (sets.length == 0)
            return null;
        notNull(sets);

        Set result = new HashSet();
        for (int i = 0; i < sets.length; i++) {
            if (i == 0)
                result.addAll(sets[i]);
            else
                result.removeAll(sets[i]);
        }
        if (sets[0] instanceof List) {
            return Arrays.asList(result.toArray(new Object[0]));
        } else {
            return result;
        }
    }


    /**
     * The operation must be exactly "and" or "or" (case-sensitive); any other value returns null.
     * The cast holds because Set inputs take the non-List branch.
     */
    public static Set mergeSets(final Set set1, final Set set2, final String operation) {
        if ("and".equals(operation)) {
            return (Set) DataStructureUtil.getIntersection(set1, set2);
        } else if ("or".equals(operation)) {
            return (Set) DataStructureUtil.getUnion(set1, set2);
        } else
            return null;
    }

    public static TIntHashSet mergeSets(final TIntHashSet set1, final TIntHashSet set2, final String operation) {
        if ("and".equals(operation)) {
            return DataStructureUtil.getIntersection(set1, set2);
        } else if ("or".equals(operation)) {
            return DataStructureUtil.getUnion(set1, set2);
        } else
            return null;
    }

    /**
     * Unlike mergeSets, an unknown operation gives an empty list rather than null. Duplicates are
     * removed and the result is fixed-size.
     */
    public static List mergeLists(final List list1, final List list2, final String operation) {
        Set merge = new HashSet();
        if ("or".equals(operation)) {
            merge.addAll(list1);
            merge.addAll(list2);
        } else if ("and".equals(operation)) {
            Set set1 = new HashSet();
            set1.addAll(list1);
            Set set2 = new HashSet();
            set2.addAll(list2);
            merge.addAll(set1);
            merge.retainAll(set2);
        }

        return Arrays.asList(merge.toArray(new Object[0]));
    }

    /**
     * Trims in place, so the list must support set(), and a null element throws
     * NullPointerException.
     */
    public static void trim(List<String> list) {
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            list.set(i, item.trim());
        }
    }

    /**
     * Takes alternating key and value arguments, e.g. ("a",1,"b",2) gives {a=1,b=2}. A repeated
     * key keeps its last value, and null or no arguments give null.
     */
    public static Map asMap(Object... objs) {
        if (isEmpty(objs))
            return null;
        // An odd count would leave a key without a value, so it is rejected before any entry is
        // added.
        if (objs.length % 2 != 0)
            throw new SmelterException("Wrong number to create map");
        Map map = new HashMap();
        for (int i = 0; i < objs.length; i += 2) {
            map.put(objs[i], objs[i + 1]);
        }
        return map;
    }

    public static List<Object> asList(Object... objs) {
        return Arrays.asList(objs);
    }

    public static List<Object> asList(Collection col) {
        if (col != null)
            return new ArrayList<>(col);
        else
            return null;
    }

    public static List<String> asList(String string) {
        return asList(string, ",");
    }

    /**
     * The separator is a regular expression passed to String.split, and trailing empty pieces are
     * dropped, so "a,b," gives [a, b].
     */
    public static List<String> asList(String string, String separator) {
        if (string == null)
            return null;
        List<String> result = Arrays.asList(string.split(separator));
        trim(result);
        // Copies into an ArrayList because Arrays.asList is fixed-size and callers may want to add
        // or remove.
        return new ArrayList<>(result);
    }

    /**
     * The returned list is a view backed by the caller's array, so trimming also rewrites that
     * array.
     */
    public static List<String> asList(String[] string) {
        if (string == null)
            return null;
        List<String> result = Arrays.asList(string);
        trim(result);
        return result;
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map map) {
        return !isEmpty(map);
    }

    public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection coll) {
        return !isEmpty(coll);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }


    /**
     * Nulls sort before any value; otherwise both arguments must be mutually Comparable or a
     * ClassCastException follows.
     */
    public static int compare(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null)
            return 0;
        if (obj1 == null)
            return -1;
        if (obj2 == null)
            return 1;

        Comparable c1 = (Comparable) obj1;
        Comparable c2 = (Comparable) obj2;
        return c1.compareTo(c2);
    }

    /**
     * Compares rows column by column and stops at the first column that differs. A null cell sorts
     * before a non-null one. Rows must have equal length.
     */
    public static int compare(Object[] row1, Object[] row2) {
        if (row1 == null && row2 == null)
            return 0;
        if (row1 == null)
            return -1;
        if (row2 == null)
            return 1;
        // Two empty rows are equal here, before the length check. An empty row against a non-empty
        // one instead fails the length check.
        if (row1.length == 0 && row2.length == 0)
            return 0;
        if (row1.length != row2.length)
            throw new SmelterException("The two rows have different length");
        for (int i = 0; i < row1.length; i++) {
            Comparable c1 = (Comparable) row1[i];
            Comparable c2 = (Comparable) row2[i];
            if (c1 == null && c2 == null)
                continue;
            if (c1 == null && c2 != null)
                return -1;
            else if (c1 != null && c2 == null)
                return 1;
            else if (c1.compareTo(c2) > 0)
                return 1;
            else if (c1.compareTo(c2) < 0)
                return -1;
            else if (c1.compareTo(c2) == 0)
                continue;
        }

        return 0;
    }

    //todo: the result list changes with the order
    public static List<String> addList(List list1, List list2) {
        // When either list is empty or null, the other list is returned as is, not converted to
        // strings.
        if (list1 == null || list1.size() == 0)
            return list2;
        if (list2 == null || list2.size() == 0)
            return list1;

        List result = new ArrayList();
        int i = 0;
        // Pairs elements by index as "left,right" and pads the shorter side with an empty field,
        // e.g. [a,b,c] and [x] give ["a,x", "b,", "c,"].
        if (list1.size() > list2.size()) {
            for (i = 0; i < list2.size(); i++) {
                Object o1 = list1.get(i);
                Object o2 = list2.get(i);

                result.add(o1.toString() + "," + o2.toString());
            }
            for (; i < list1.size(); i++) {
                Object o1 = list1.get(i);

                result.add(o1.toString() + ",");
            }
        } else {
            for (i = 0; i < list1.size(); i++) {
                Object o1 = list1.get(i);
                Object o2 = list2.get(i);

                result.add(o1.toString() + "," + o2.toString());
            }
            for (; i < list2.size(); i++) {
                Object o2 = list2.get(i);

                result.add("," + o2.toString());
            }
        }
        return result;
    }

    /**
     * Makes a shallow copy. Any Set becomes a HashSet and any List an ArrayList, and other
     * collection types are rejected.
     */
    public static Collection copy(Collection collection) {
        if (collection == null)
            return null;

        Collection copy = null;
        if (collection instanceof Set) {
            copy = new HashSet();
        } else if (collection instanceof List)
            copy = new ArrayList();
        else
            throw new SmelterException("Unsupported collection type");
        copy.addAll(collection);
        return copy;
    }

    public static Set copySet(Set set) {
        return (Set) copy(set);
    }

    /**
     * Return missing objects from the full set
     */
    public static Set getMissing(Collection fullSet, Collection checkingSet) {
        // Both arguments must be non-null. Duplicates in fullSet collapse, so the result is the
        // distinct elements of fullSet not found in checkingSet.
        Set result = new HashSet(fullSet);
        for (Object o : checkingSet)
            result.remove(o);
        return result;
    }

    /**
     * Collapses runs of spaces to one and drops one leading space. For example, "  a  b " gives "a
     * b ": the first space is skipped, and preChar stays a space so the second is skipped too. A
     * trailing single space is kept, and a null query throws.
     */
    public static String removeDulplicateSpace(String query) {
        StringBuilder newQuery = new StringBuilder();
        if (query.isEmpty())
            return query;
        char preChar = query.charAt(0);
        if (preChar != ' ')
            newQuery.append(preChar);
        for (int i = 1; i < query.length(); i++) {
            char c = query.charAt(i);
            if (preChar == ' ' && c == ' ')
                continue;
            else {
                newQuery.append(c);
                preChar = c;
            }
        }
        return newQuery.toString();
    }

    /**
     * The first operand's type decides the result and the second is converted to it, e.g. sum(2,
     * 1.7) gives the Integer 3. If only one operand is non-null it is returned unchanged.
     */
    public static Object sum(final Number orgData, final Number newData) {
        if (orgData != null && newData != null) {
            if (orgData instanceof Integer) {
                return orgData.intValue() + newData.intValue();
            } else if (orgData instanceof Float) {
                return orgData.floatValue() + newData.floatValue();
            } else if (orgData instanceof Double) {
                return orgData.doubleValue() + newData.doubleValue();
            } else if (orgData instanceof Long) {
                return orgData.longValue() + newData.longValue();
            } else if (orgData instanceof BigDecimal) {
                // Goes through toString so both operands keep their decimal text rather than a
                // double approximation.
                return new BigDecimal(orgData.toString()).add(new BigDecimal(newData.toString()));
            } else
                throw new SmelterException("Unsupported data type", String.format("Supported data type: Integer, Float, Double, Long, BigDecimal, but the data type is %s", orgData.getClass()));
        } else if (orgData != null && newData == null) {
            return orgData;
        } else if (orgData == null && newData != null) {
            return newData;
        } else
            return null;
    }

    /**
     * When the two are equal, compareTo returns 0 and newData is returned.
     */
    public static Object max(final Comparable orgData, final Comparable newData) {
        if (orgData != null && newData != null) {
            return orgData.compareTo(newData) > 0 ? orgData : newData;
        } else if (orgData != null && newData == null) {
            return orgData;
        } else if (orgData == null && newData != null) {
            return newData;
        } else
            return null;
    }


    /**
     * When the two are equal, orgData is returned, the reverse of max.
     */
    public static Object min(final Comparable orgData, final Comparable newData) {
        if (orgData != null && newData != null) {
            return orgData.compareTo(newData) > 0 ? newData : orgData;
        } else if (orgData != null && newData == null) {
            return orgData;
        } else if (orgData == null && newData != null) {
            return newData;
        } else
            return null;
    }

    public static Set<Object> asSet(String data) {
        if (data == null)
            return null;
        Set set = new HashSet<Object>(DataStructureUtil.asList(data));
        return set;
    }

    /**
     * Returns obj unchanged when it is null, already of the target class, or its text is "null" in
     * any case. Otherwise its text is parsed into the target type, and unparseable text throws the
     * parser's exception.
     */
    public static Object asType(Object obj, Class clazz) throws ParseException {
        if (obj == null || obj.getClass() == clazz || obj.toString().equalsIgnoreCase("null"))
            return obj;
        String value = obj.toString();
        if (clazz == String.class)
            return obj.toString();
        else if (clazz == Date.class)
            return DateUtil.parse(value);
        else if (clazz == Double.class)
            return Double.parseDouble(value);
        else if (clazz == Integer.class)
            return Integer.parseInt(value);
        else if (clazz == Float.class)
            return Float.parseFloat(value);
        else if (clazz == Long.class)
            return Long.parseLong(value);
        else if (clazz == BigDecimal.class)
            return new BigDecimal(value);
        else
            throw new SmelterException("Unsupported data type", "Supported data type: Integer, Long, Float, Double, BigDecimal");
    }

    /**
     * Each element's text is parsed as a double and raised to the exponent, e.g. [2, null, "3"]
     * with exponent 2 gives 13.0. Null elements are skipped, and an all-null list gives null.
     */
    public static Object calcualteListPowSum(List list, final double exponent) {
        if (list == null)
            return null;
        Double sum = null;
        for (Object d : list) {
            if (d == null)
                continue;
            else {
                if (sum == null)
                    sum = Math.pow(Double.parseDouble(d.toString()), exponent);
                else
                    sum += Math.pow(Double.parseDouble(d.toString()), exponent);
            }
        }
        return sum;
    }

    /**
     * The first argument's type picks both the accumulator and the result type, and the others are
     * narrowed to it. At least one argument is required, and int, short and long sums wrap on
     * overflow.
     */
    public static Number add(final Number... number) {
        if (number[0] instanceof Integer) {
            int result = 0;
            for (int i = 0; i < number.length; i++) {
                result += number[i].intValue();
            }
            return result;
        } else if (number[0] instanceof Short) {
            short result = 0;
            for (int i = 0; i < number.length; i++) {
                result += number[i].shortValue();
            }
            return result;
        } else if (number[0] instanceof Long) {
            long result = 0;
            for (int i = 0; i < number.length; i++) {
                result += number[i].longValue();
            }
            return result;
        } else if (number[0] instanceof Float) {
            float result = 0;
            for (int i = 0; i < number.length; i++) {
                result += number[i].floatValue();
            }
            return result;
        } else if (number[0] instanceof Double) {
            double result = 0;
            for (int i = 0; i < number.length; i++) {
                result += number[i].doubleValue();
            }
            return result;
        } else
            throw new SmelterException("Wrong data type");
    }

    /**
     * Uses repeated multiplication, so a zero or negative exponent gives 1. For example, pow(3, 4)
     * gives 81 as an Integer. Integer types wrap on overflow.
     */
    public static Number pow(final Number number, final int exponent) {
        if (number instanceof Integer) {
            int result = 1;
            for (int i = 0; i < exponent; i++) {
                result *= number.intValue();
            }
            return result;
        } else if (number instanceof Short) {
            short result = 1;
            for (int i = 0; i < exponent; i++) {
                result *= number.shortValue();
            }
            return result;
        } else if (number instanceof Long) {
            long result = 1;
            for (int i = 0; i < exponent; i++) {
                result *= number.longValue();
            }
            return result;
        } else if (number instanceof Float) {
            float result = 1;
            for (int i = 0; i < exponent; i++) {
                result *= number.floatValue();
            }
            return result;
        } else if (number instanceof Double) {
            double result = 1;
            for (int i = 0; i < exponent; i++) {
                result *= number.doubleValue();
            }
            return result;
        } else
            throw new SmelterException("Wrong data type");
    }


    //null items are skipped
    public static Object calcualteListPowSum(Object[] list, final int exponent) {
        if (list == null)
            return null;
        Number sum = null;
        for (Object d : list) {
            if (d == null)
                continue;
            else {
                if (sum == null)
                    sum = pow((Number) d, exponent);
                else
                    sum = add(sum, pow((Number) d, exponent));
            }
        }
        return sum;
    }

    /**
     * A literal single-character split that keeps every empty field. For example, "a,,b," gives
     * ["a", "", "b", ""], whereas String.split would drop the trailing one.
     */
    public static String[] split(final String line, final char separator) {
        List<String> result = new ArrayList<>();
        // Sized to the whole line because no field can be longer; pos is reset at each separator
        // so the buffer is reused.
        char[] ch = new char[line.length()];
        int pos = 0;
        for (char c : line.toCharArray()) {
            if (c == separator) {
                result.add(String.valueOf(Arrays.copyOf(ch, pos)));
                pos = 0;
            } else {
                ch[pos] = c;
                pos++;
            }
        }

        // Adds the last field, which has no separator after it; an empty line gives one empty
        // string.
        result.add(String.valueOf(Arrays.copyOf(ch, pos)));
        return result.toArray(new String[0]);
    }

    /**
     * Maps each column name to its index; a repeated name keeps its last index.
     */
    public static Map<String, Integer> getColumnPosMap(String[] cols) {
        if (DataStructureUtil.isEmpty(cols))
            return null;

        Map columnPosMap = new HashMap<String, Integer>();

        for (int i = 0; i < cols.length; i++) {
            columnPosMap.put(cols[i], i);
        }
        return columnPosMap;
    }

    /**
     * The operation is matched without regard to case; "and" keeps right-side order. For example,
     * left [3,1] and right [1,5,5] give [1] for "and". For "or" they give [3,1,5,5]: left values
     * come first in order, then right values absent from the left.
     */
    public static TIntArrayList mergeList(final TIntArrayList leftIndex, final TIntArrayList rightIndex, final String operation) {
        TIntArrayList result = new TIntArrayList();

        TIntHashSet tmpSet = new TIntHashSet();
        if ("and".equalsIgnoreCase(operation)) {
            tmpSet.addAll(leftIndex);
            for (int i = 0; i < rightIndex.size(); i++) {
                int index = rightIndex.get(i);
                if (tmpSet.contains(index))
                    result.add(index);
            }
        } else if ("or".equalsIgnoreCase(operation)) {
            for (int i = 0; i < leftIndex.size(); i++) {
                int index = leftIndex.get(i);
                tmpSet.add(index);
                result.add(index);
            }
            for (int i = 0; i < rightIndex.size(); i++) {
                int index = rightIndex.get(i);
                // tmpSet is not updated here, so duplicates within the right list are all kept.
                if (!tmpSet.contains(index))
                    result.add(index);

            }
        } else
            throw new SmelterException("Wrong operation, use \"and\" or \"or\"");

        return result;
    }

    /**
     * Compares by size and then element by element with equals; a null element in the first list
     * throws NullPointerException.
     */
    public static boolean equals(List<String> a, List<String> a2) {
        if (a == a2)
            return true;
        if (a == null || a2 == null)
            return false;

        int length = a.size();
        if (a2.size() != length)
            return false;

        for (int i = 0; i < length; i++){
            if (!a.get(i).equals(a2.get(i)))
                return false;
        }
        return true;
    }

    /**
     * A column not found in totalColumns gets index -1, and null input gives an empty list.
     */
    public static TIntArrayList getIndexList(List<String> columns, List<String> totalColumns) {
        if (columns == null || totalColumns == null)
            return new TIntArrayList();
        TIntArrayList columnsList = new TIntArrayList();
        for (String col : columns)
            columnsList.add(totalColumns.indexOf(col));
        return columnsList;
    }

    /**
     * Null or empty input gives 0.0. Non-null items must be Numbers.
     */
    public static Object mean(Object[] item, final boolean ignoreNull) {
        Double sum = 0.0;
        int count = 0;
        if (item == null || item.length == 0)
            return sum;

        for (Object o : item) {
            if (o == null) {
                // When nulls are not ignored they count as zeros. For example, [2, null, 4] gives
                // 2.0, whereas ignoring nulls gives 3.0.
                if (!ignoreNull)
                    count++;
            } else {
                count++;
                sum += ((Number) o).doubleValue();
            }
        }
        // All-null input with ignoreNull leaves count at 0, so 0.0 is returned instead of dividing
        // by zero.
        if (count > 0)
            return sum / count;
        else
            return sum;
    }

    /**
     * Treats a single value as its own mean, with null becoming 0.0 to match the array version's
     * empty case.
     */
    public static Object mean(Object item) {
        if (item == null)
            return 0.0;
        else
            return item;
    }

}
