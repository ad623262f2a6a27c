package com.datastax.oss.quarkus.tests.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatementBuilder;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.type.reflect.GenericType;
import com.datastax.oss.driver.api.mapper.MapperContext;
import com.datastax.oss.driver.api.mapper.entity.saving.NullSavingStrategy;
import com.datastax.oss.driver.api.mapper.result.MapperResultProducer;
import com.datastax.oss.driver.internal.core.util.concurrent.BlockingOperation;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
import com.datastax.oss.driver.internal.mapper.DaoBase;
import com.datastax.oss.driver.shaded.guava.common.base.Throwables;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <strong>Warning:</strong> this class is generated, do not edit. */
public class ProductDaoReactiveImpl__MapperGenerated extends DaoBase implements ProductDaoReactive {
  private static final GenericType<Uni<Void>> GENERIC_TYPE = new GenericType<Uni<Void>>() {};
  private static final GenericType<Uni<Product>> GENERIC_TYPE1 = new GenericType<Uni<Product>>() {};
  private static final GenericType<Multi<Product>> GENERIC_TYPE2 =
      new GenericType<Multi<Product>>() {};
  private static final Logger LOG =
      LoggerFactory.getLogger(ProductDaoReactiveImpl__MapperGenerated.class);
  private final ProductHelper__MapperGenerated productHelper;
  private final PreparedStatement createStatement;
  private final PreparedStatement findByIdStatement;
  private final PreparedStatement findAllStatement;

  private ProductDaoReactiveImpl__MapperGenerated(
      MapperContext context,
      ProductHelper__MapperGenerated productHelper,
      PreparedStatement createStatement,
      PreparedStatement findByIdStatement,
      PreparedStatement findAllStatement) {
    super(context);
    this.productHelper = productHelper;
    this.createStatement = createStatement;
    this.findByIdStatement = findByIdStatement;
    this.findAllStatement = findAllStatement;
  }

  @Override
  public Uni<Void> create(Product product) {
    MapperResultProducer producer = context.getResultProducer(GENERIC_TYPE);
    try {
      BoundStatementBuilder boundStatementBuilder = createStatement.boundStatementBuilder();
      productHelper.set(product, boundStatementBuilder, NullSavingStrategy.DO_NOT_SET);
      BoundStatement boundStatement = boundStatementBuilder.build();
      return (Uni<Void>) producer.execute(boundStatement, context, productHelper);
    } catch (Exception e) {
      try {
        return (Uni<Void>) producer.wrapError(e);
      } catch (Exception ce) {
        Throwables.throwIfUnchecked(ce);
        throw new RuntimeException(ce);
      }
    }
  }

  @Override
  public Uni<Product> findById(UUID productId) {
    MapperResultProducer producer = context.getResultProducer(GENERIC_TYPE1);
    try {
      BoundStatementBuilder boundStatementBuilder = findByIdStatement.boundStatementBuilder();
      boundStatementBuilder = boundStatementBuilder.set("id", productId, UUID.class);
      BoundStatement boundStatement = boundStatementBuilder.build();
      return (Uni<Product>) producer.execute(boundStatement, context, productHelper);
    } catch (Exception e) {
      try {
        return (Uni<Product>) producer.wrapError(e);
      } catch (Exception ce) {
        Throwables.throwIfUnchecked(ce);
        throw new RuntimeException(ce);
      }
    }
  }

  @Override
  public Multi<Product> findAll() {
    MapperResultProducer producer = context.getResultProducer(GENERIC_TYPE2);
    try {
      BoundStatementBuilder boundStatementBuilder = findAllStatement.boundStatementBuilder();
      BoundStatement boundStatement = boundStatementBuilder.build();
      return (Multi<Product>) producer.execute(boundStatement, context, productHelper);
    } catch (Exception e) {
      try {
        return (Multi<Product>) producer.wrapError(e);
      } catch (Exception ce) {
        Throwables.throwIfUnchecked(ce);
        throw new RuntimeException(ce);
      }
    }
  }

  public static CompletableFuture<ProductDaoReactive> initAsync(MapperContext context) {
    LOG.debug(
        "[{}] Initializing new instance for keyspace = {} and table = {}",
        context.getSession().getName(),
        context.getKeyspaceId(),
        context.getTableId());
    throwIfProtocolVersionV3(context);
    try {
      ProductHelper__MapperGenerated productHelper = new ProductHelper__MapperGenerated(context);
      if ((Boolean) context.getCustomState().get("datastax.mapper.schemaValidationEnabled")) {
        productHelper.validateEntityFields();
      }
      List<CompletionStage<PreparedStatement>> prepareStages = new ArrayList<>();
      SimpleStatement createStatement_simple = productHelper.insert().build();
      LOG.debug(
          "[{}] Preparing query `{}` for method create(com.datastax.oss.quarkus.tests.dao.Product)",
          context.getSession().getName(),
          createStatement_simple.getQuery());
      CompletionStage<PreparedStatement> createStatement = prepare(createStatement_simple, context);
      prepareStages.add(createStatement);
      SimpleStatement findByIdStatement_simple = productHelper.selectByPrimaryKeyParts(1).build();
      LOG.debug(
          "[{}] Preparing query `{}` for method findById(java.util.UUID)",
          context.getSession().getName(),
          findByIdStatement_simple.getQuery());
      CompletionStage<PreparedStatement> findByIdStatement =
          prepare(findByIdStatement_simple, context);
      prepareStages.add(findByIdStatement);
      SimpleStatement findAllStatement_simple = productHelper.selectByPrimaryKeyParts(0).build();
      LOG.debug(
          "[{}] Preparing query `{}` for method findAll()",
          context.getSession().getName(),
          findAllStatement_simple.getQuery());
      CompletionStage<PreparedStatement> findAllStatement =
          prepare(findAllStatement_simple, context);
      prepareStages.add(findAllStatement);
      return CompletableFutures.allSuccessful(prepareStages)
          .thenApply(
              v ->
                  (ProductDaoReactive)
                      new ProductDaoReactiveImpl__MapperGenerated(
                          context,
                          productHelper,
                          CompletableFutures.getCompleted(createStatement),
                          CompletableFutures.getCompleted(findByIdStatement),
                          CompletableFutures.getCompleted(findAllStatement)))
          .toCompletableFuture();
    } catch (Throwable t) {
      return CompletableFutures.failedFuture(t);
    }
  }

  public static ProductDaoReactive init(MapperContext context) {
    BlockingOperation.checkNotDriverThread();
    return CompletableFutures.getUninterruptibly(initAsync(context));
  }
}
