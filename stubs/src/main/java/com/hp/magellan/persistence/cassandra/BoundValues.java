// Stand-in for the SDN controller's Cassandra persistence base (served by no registry), in memory: the values bound to a statement, in order.
package com.hp.magellan.persistence.cassandra;

import com.google.common.util.concurrent.ListenableFuture;
import com.netflix.astyanax.Serializer;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.BooleanSerializer;
import com.netflix.astyanax.serializers.DoubleSerializer;
import com.netflix.astyanax.serializers.FloatSerializer;
import com.netflix.astyanax.serializers.IntegerSerializer;
import com.netflix.astyanax.serializers.LongSerializer;
import com.netflix.astyanax.serializers.ShortSerializer;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.astyanax.serializers.UUIDSerializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class BoundValues implements PreparedCqlQuery<String, String> {

    final List<ByteBuffer> values = new ArrayList<>();

    @Override
    public <V> PreparedCqlQuery<String, String> withByteBufferValue(V value, Serializer<V> serializer) {
        return withValue(value == null ? null : serializer.toByteBuffer(value));
    }

    @Override
    public PreparedCqlQuery<String, String> withValue(ByteBuffer value) {
        values.add(value);
        return this;
    }

    @Override
    public PreparedCqlQuery<String, String> withValues(List<ByteBuffer> list) {
        values.addAll(list);
        return this;
    }

    @Override
    public PreparedCqlQuery<String, String> withStringValue(String value) {
        return withByteBufferValue(value, StringSerializer.get());
    }

    @Override
    public PreparedCqlQuery<String, String> withIntegerValue(Integer value) {
        return withByteBufferValue(value, IntegerSerializer.get());
    }

    @Override
    public PreparedCqlQuery<String, String> withBooleanValue(Boolean value) {
        return withByteBufferValue(value, BooleanSerializer.get());
    }

    @Override
    public PreparedCqlQuery<String, String> withDoubleValue(Double value) {
        return withByteBufferValue(value, DoubleSerializer.get());
    }

    @Override
    public PreparedCqlQuery<String, String> withLongValue(Long value) {
        return withByteBufferValue(value, LongSerializer.get());
    }

    @Override
    public PreparedCqlQuery<String, String> withFloatValue(Float value) {
        return withByteBufferValue(value, FloatSerializer.get());
    }

    @Override
    public PreparedCqlQuery<String, String> withShortValue(Short value) {
        return withByteBufferValue(value, ShortSerializer.get());
    }

    @Override
    public PreparedCqlQuery<String, String> withUUIDValue(UUID value) {
        return withByteBufferValue(value, UUIDSerializer.get());
    }

    /** The statement is run by CassandraBaseDAO over its table, never through this object. */
    @Override
    public OperationResult<CqlResult<String, String>> execute() {
        throw new UnsupportedOperationException("run by CassandraBaseDAO");
    }

    /**
     * Unlike Astyanax's prepared queries, which send the statement to Cassandra, this stub throws.
     * Like execute, it only gathers bound values.
     */
    @Override
    public ListenableFuture<OperationResult<CqlResult<String, String>>> executeAsync() {
        throw new UnsupportedOperationException("run by CassandraBaseDAO");
    }
}
