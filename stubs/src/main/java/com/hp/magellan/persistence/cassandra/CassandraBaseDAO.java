// Stand-in for the SDN controller's Cassandra persistence base (served by no registry), in memory: the server's
// tables and the DAO over one of them.
package com.hp.magellan.persistence.cassandra;

import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DAO over one table: the columns and keys that configureColumns gives or, when it gives none, the entity's
 * fields keyed by id. Rows hold the bytes that putColumnValues binds; entities are built back through
 * getColumnValue and, where it gives null, by the field's type. Tables live as long as the JVM.
 */
public abstract class CassandraBaseDAO<T> {

    private static final Map<String, Map<List<ByteBuffer>, Map<String, ByteBuffer>>> TABLES = new ConcurrentHashMap<>();
    private static final Pattern EQUALS = Pattern.compile("(\\w+)\\s*=\\s*\\?");
    private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LITERAL = Pattern.compile("'([^']*)'");

    private final Class<T> type;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final Map<List<ByteBuffer>, Map<String, ByteBuffer>> rows;

    @SuppressWarnings("unchecked")
    protected CassandraBaseDAO() {
        type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        Configuration.Builder builder = new Configuration.Builder();
        configureColumns(builder);
        Configuration configuration = builder.build();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && (configuration.columns.isEmpty()
                    || configuration.columns.stream().anyMatch(field.getName()::equalsIgnoreCase))) {
                field.setAccessible(true);
                columns.put(lower(field.getName()), field);
            }
        }
        for (String key : configuration.primaryKey.isEmpty() ? Arrays.asList("id") : configuration.primaryKey) {
            primaryKey.add(column(key));
        }
        String table = configuration.tableName != null ? configuration.tableName : type.getSimpleName();
        rows = TABLES.computeIfAbsent(lower(table), name -> new ConcurrentHashMap<>());
    }

    /** Sets the table, columns and keys; the default keeps every field of the entity, keyed by id. */
    protected void configureColumns(Configuration.Builder builder) {
    }

    /** Binds one value to the statement. */
    protected abstract void putColumnValues(PreparedCqlQuery<String, String> stm, Object value);

    /** The column's value for the entity's field, or null to have it read by the field's type. */
    protected abstract Object getColumnValue(ColumnList<String> columns, String columnName);

    /** Writes the entity's non-null columns, over any row with the same key. */
    public void insert(T entity) {
        Map<String, ByteBuffer> row = bind(entity);
        List<ByteBuffer> key = new ArrayList<>();
        for (String column : primaryKey) {
            if (row.get(column) == null) {
                throw new IllegalArgumentException("Missing primary key column " + column);
            }
            key.add(row.get(column));
        }
        rows.merge(key, row, (stored, written) -> {
            stored.putAll(written);
            return stored;
        });
    }

    /** Writes the entity's non-null columns, but for the key, to the rows that the clause selects. */
    public void update(T entity, String clause, Object... values) {
        Map<String, ByteBuffer> written = bind(entity);
        written.keySet().removeAll(primaryKey);
        for (Map<String, ByteBuffer> row : select(clause, values)) {
            row.putAll(written);
        }
    }

    public void delete(String clause, Object... values) {
        rows.values().removeIf(where(clause, values));
    }

    public List<T> findList(String clause, Object... values) {
        List<T> entities = new ArrayList<>();
        for (Map<String, ByteBuffer> row : select(clause, values)) {
            entities.add(entity(row));
        }
        return entities;
    }

    /** A clause of its own, " where ..." or null for every row. */
    public List<T> findList(String whereClause) {
        return findList(whereClause, new Object[0]);
    }

    /** The first row that the clause selects, or null. */
    public T findUnique(String clause, Object... values) {
        List<Map<String, ByteBuffer>> selected = select(clause, values);
        return selected.isEmpty() ? null : entity(selected.get(0));
    }

    private List<Map<String, ByteBuffer>> select(String clause, Object... values) {
        List<Map<String, ByteBuffer>> selected = new ArrayList<>();
        Predicate<Map<String, ByteBuffer>> where = where(clause, values);
        for (Map<String, ByteBuffer> row : rows.values()) {
            if (where.test(row)) {
                selected.add(row);
            }
        }
        return selected;
    }

    /** Reads "col = ?" conditions and "col in ('a', 'b')" joined by AND, binding the values in order. */
    private Predicate<Map<String, ByteBuffer>> where(String clause, Object... values) {
        Predicate<Map<String, ByteBuffer>> where = row -> true;
        String text = clause == null ? "" : clause.trim().replaceFirst("(?i)^where\\s+", "");
        if (text.isEmpty()) {
            return where;
        }
        Iterator<Object> bound = Arrays.asList(values).iterator();
        for (String condition : text.split("(?i)\\s+and\\s+")) {
            Matcher equals = EQUALS.matcher(condition.trim());
            Matcher in = IN.matcher(condition.trim());
            if (equals.matches()) {
                String column = column(equals.group(1));
                ByteBuffer value = bindValue(bound.next());
                where = where.and(row -> value != null && value.equals(row.get(column)));
            } else if (in.matches()) {
                String column = column(in.group(1));
                Set<ByteBuffer> set = new HashSet<>();
                Matcher literal = LITERAL.matcher(in.group(2));
                while (literal.find()) {
                    set.add(StringSerializer.get().toByteBuffer(literal.group(1)));
                }
                where = where.and(row -> set.contains(row.get(column)));
            } else {
                throw new IllegalArgumentException("Unsupported clause: " + clause);
            }
        }
        return where;
    }

    private String column(String name) {
        if (!columns.containsKey(lower(name))) {
            throw new IllegalArgumentException("Undefined column name " + name + " in " + type.getSimpleName());
        }
        return lower(name);
    }

    private ByteBuffer bindValue(Object value) {
        BoundValues statement = new BoundValues();
        putColumnValues(statement, value);
        return statement.values.get(0);
    }

    private Map<String, ByteBuffer> bind(T entity) {
        Map<String, ByteBuffer> row = new ConcurrentHashMap<>();
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Object value = column.getValue().get(entity);
                if (value != null) {
                    row.put(column.getKey(), bindValue(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    private T entity(Map<String, ByteBuffer> row) {
        ColumnList<String> list = new RowColumns(row);
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Field field = column.getValue();
                if (row.containsKey(column.getKey())) {
                    Object value = getColumnValue(list, field.getName());
                    field.set(entity, value != null ? value
                            : CassandraUtils.columnToEntity(list, field.getName(), field.getType()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
