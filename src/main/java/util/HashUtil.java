package util;

import java.util.Arrays;

/**
 * hashCode and toString of the classes that stand in for records, from their component values.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static int hash(Class<?> type, Object[] values) {
        return 31 * type.hashCode() + Arrays.deepHashCode(values);
    }

    /**
     * names holds the component names separated by ';', in the order of values.
     */
    public static String format(Object[] values, Class<?> type, String names) {
        String[] parts = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder(type.getSimpleName()).append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            Object value = values[i];
            builder.append(i < parts.length ? parts[i] : "?").append('=')
                    .append(value instanceof byte[] bytes ? Arrays.toString(bytes) : String.valueOf(value));
        }
        return builder.append(']').toString();
    }
}
