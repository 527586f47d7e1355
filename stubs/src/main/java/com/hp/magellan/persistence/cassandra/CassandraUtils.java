// Stand-in for the SDN controller's Cassandra persistence base (served by no registry), in memory: binds entity values to columns and reads them back.
package com.hp.magellan.persistence.cassandra;

import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public final class CassandraUtils {

    private CassandraUtils() {
    }

    /**
     * Binds a value by its type: text, int, bigint, boolean and uuid as themselves, dates as their milliseconds,
     * enums by name, and any other value by its text (read back through its type's valueOf(String)).
     */
    public static void entityToColumn(PreparedCqlQuery<String, String> stm, Object value) {
        if (value == null) {
            stm.withValue((ByteBuffer) null);
        } else if (value instanceof String) {
            stm.withStringValue((String) value);
        } else if (value instanceof Integer) {
            stm.withIntegerValue((Integer) value);
        } else if (value instanceof Long) {
            stm.withLongValue((Long) value);
        } else if (value instanceof Boolean) {
            stm.withBooleanValue((Boolean) value);
        } else if (value instanceof UUID) {
            stm.withUUIDValue((UUID) value);
        } else if (value instanceof Date) {
            stm.withLongValue(((Date) value).getTime());
        } else if (value instanceof Calendar) {
            stm.withLongValue(((Calendar) value).getTimeInMillis());
        } else if (value instanceof Enum) {
            stm.withStringValue(((Enum<?>) value).name());
        } else {
            stm.withStringValue(value.toString());
        }
    }

    /** The column as a value of the type, the reverse of entityToColumn. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object columnToEntity(ColumnList<String> columns, String name, Class<?> type) {
        if (type == String.class) {
            return columns.getStringValue(name, null);
        } else if (type == Integer.class || type == int.class) {
            return columns.getIntegerValue(name, null);
        } else if (type == Long.class || type == long.class) {
            return columns.getLongValue(name, null);
        } else if (type == Boolean.class || type == boolean.class) {
            return columns.getBooleanValue(name, null);
        } else if (type == UUID.class) {
            return columns.getUUIDValue(name, null);
        } else if (type == Date.class) {
            return columns.getDateValue(name, null);
        } else if (Calendar.class.isAssignableFrom(type)) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(columns.getDateValue(name, null));
            return calendar;
        }
        String text = columns.getStringValue(name, null);
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        try {
            Method valueOf = type.getMethod("valueOf", String.class);
            return valueOf.invoke(null, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read column " + name + " as " + type.getName(), e);
        }
    }
}
