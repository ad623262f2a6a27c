/*
 * Each producer runs its statement reactively through rows, adapted to a Multi of rows.
 * UniVoidProducer is listed ahead of UniProducer, whose check also accepts Uni<Void>; UniProducer
 * yields the first mapped row, MultiProducer yields every row, and errors become a failed Uni or
 * Multi.
 */
package com.cyrenia.stubs.mutiny;

import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.dse.driver.api.core.cql.reactive.ReactiveRow;
import com.datastax.oss.driver.api.core.type.reflect.GenericType;
import com.datastax.oss.driver.api.mapper.MapperContext;
import com.datastax.oss.driver.api.mapper.entity.EntityHelper;
import com.datastax.oss.driver.api.mapper.result.MapperResultProducer;
import com.datastax.oss.driver.api.mapper.result.MapperResultProducerService;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import mutiny.zero.flow.adapters.AdaptersToFlow;

/**
 * Stand-in for the Mutiny result producers of a driver-mapper host: Uni&lt;Void&gt;, Uni&lt;T&gt;
 * and Multi&lt;T&gt; from the driver's reactive execution. Found through ServiceLoader.
 */
public class MutinyResultProducerService implements MapperResultProducerService {

  @Override
  public Iterable<MapperResultProducer> getProducers() {
    return List.of(new UniVoidProducer(), new UniProducer(), new MultiProducer());
  }

  static Multi<ReactiveRow> rows(Statement<?> statement, MapperContext context) {
    return Multi.createFrom()
        .publisher(AdaptersToFlow.publisher(context.getSession().executeReactive(statement)));
  }

  static Type argument(GenericType<?> type) {
    return type.getType() instanceof ParameterizedType parameterized
        ? parameterized.getActualTypeArguments()[0]
        : Object.class;
  }

  abstract static class Producer implements MapperResultProducer {
    @Override
    public Object wrapError(Exception e) {
      return Uni.createFrom().failure(e);
    }
  }

  static class UniVoidProducer extends Producer {
    @Override
    public boolean canProduce(GenericType<?> type) {
      return type.getRawType() == Uni.class && argument(type) == Void.class;
    }

    @Override
    public Object execute(Statement<?> statement, MapperContext context, EntityHelper<?> helper) {
      return rows(statement, context).onItem().ignoreAsUni();
    }
  }

  static class UniProducer extends Producer {
    @Override
    public boolean canProduce(GenericType<?> type) {
      return type.getRawType() == Uni.class;
    }

    @Override
    public Object execute(Statement<?> statement, MapperContext context, EntityHelper<?> helper) {
      return rows(statement, context).map(row -> (Object) helper.get(row, false)).toUni();
    }
  }

  static class MultiProducer implements MapperResultProducer {
    @Override
    public boolean canProduce(GenericType<?> type) {
      return type.getRawType() == Multi.class;
    }

    @Override
    public Object execute(Statement<?> statement, MapperContext context, EntityHelper<?> helper) {
      return rows(statement, context).map(row -> (Object) helper.get(row, false));
    }

    @Override
    public Object wrapError(Exception e) {
      return Multi.createFrom().failure(e);
    }
  }
}
