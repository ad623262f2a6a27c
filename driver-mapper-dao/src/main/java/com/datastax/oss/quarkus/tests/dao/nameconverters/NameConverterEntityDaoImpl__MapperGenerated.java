package com.datastax.oss.quarkus.tests.dao.nameconverters;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatementBuilder;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.mapper.MapperContext;
import com.datastax.oss.driver.api.mapper.entity.saving.NullSavingStrategy;
import com.datastax.oss.driver.internal.core.util.concurrent.BlockingOperation;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
import com.datastax.oss.driver.internal.mapper.DaoBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <strong>Warning:</strong> this class is generated, do not edit. */
public class NameConverterEntityDaoImpl__MapperGenerated extends DaoBase
    implements NameConverterEntityDao {
  private static final Logger LOG =
      LoggerFactory.getLogger(NameConverterEntityDaoImpl__MapperGenerated.class);
  private final NameConverterEntityHelper__MapperGenerated nameConverterEntityHelper;
  private final PreparedStatement findByIdStatement;
  private final PreparedStatement saveStatement;

  private NameConverterEntityDaoImpl__MapperGenerated(
      MapperContext context,
      NameConverterEntityHelper__MapperGenerated nameConverterEntityHelper,
      PreparedStatement findByIdStatement,
      PreparedStatement saveStatement) {
    super(context);
    this.nameConverterEntityHelper = nameConverterEntityHelper;
    this.findByIdStatement = findByIdStatement;
    this.saveStatement = saveStatement;
  }

  @Override
  public NameConverterEntity findById(int id) {
    BoundStatementBuilder boundStatementBuilder = findByIdStatement.boundStatementBuilder();
    boundStatementBuilder =
        boundStatementBuilder.setInt(
            context.getNameConverter(TestNameConverter.class).toCassandraName("entityId"), id);
    BoundStatement boundStatement = boundStatementBuilder.build();
    return executeAndMapToSingleEntity(boundStatement, nameConverterEntityHelper);
  }

  @Override
  public void save(NameConverterEntity entity) {
    BoundStatementBuilder boundStatementBuilder = saveStatement.boundStatementBuilder();
    nameConverterEntityHelper.set(entity, boundStatementBuilder, NullSavingStrategy.DO_NOT_SET);
    BoundStatement boundStatement = boundStatementBuilder.build();
    execute(boundStatement);
  }

  public static CompletableFuture<NameConverterEntityDao> initAsync(MapperContext context) {
    LOG.debug(
        "[{}] Initializing new instance for keyspace = {} and table = {}",
        context.getSession().getName(),
        context.getKeyspaceId(),
        context.getTableId());
    throwIfProtocolVersionV3(context);
    try {
      NameConverterEntityHelper__MapperGenerated nameConverterEntityHelper =
          new NameConverterEntityHelper__MapperGenerated(context);
      if ((Boolean) context.getCustomState().get("datastax.mapper.schemaValidationEnabled")) {
        nameConverterEntityHelper.validateEntityFields();
      }
      List<CompletionStage<PreparedStatement>> prepareStages = new ArrayList<>();
      SimpleStatement findByIdStatement_simple =
          nameConverterEntityHelper.selectByPrimaryKeyParts(1).build();
      LOG.debug(
          "[{}] Preparing query `{}` for method findById(int)",
          context.getSession().getName(),
          findByIdStatement_simple.getQuery());
      CompletionStage<PreparedStatement> findByIdStatement =
          prepare(findByIdStatement_simple, context);
      prepareStages.add(findByIdStatement);
      SimpleStatement saveStatement_simple = nameConverterEntityHelper.insert().build();
      LOG.debug(
          "[{}] Preparing query `{}` for method save(com.datastax.oss.quarkus.tests.dao.nameconverters.NameConverterEntity)",
          context.getSession().getName(),
          saveStatement_simple.getQuery());
      CompletionStage<PreparedStatement> saveStatement = prepare(saveStatement_simple, context);
      prepareStages.add(saveStatement);
      return CompletableFutures.allSuccessful(prepareStages)
          .thenApply(
              v ->
                  (NameConverterEntityDao)
                      new NameConverterEntityDaoImpl__MapperGenerated(
                          context,
                          nameConverterEntityHelper,
                          CompletableFutures.getCompleted(findByIdStatement),
                          CompletableFutures.getCompleted(saveStatement)))
          .toCompletableFuture();
    } catch (Throwable t) {
      return CompletableFutures.failedFuture(t);
    }
  }

  public static NameConverterEntityDao init(MapperContext context) {
    BlockingOperation.checkNotDriverThread();
    return CompletableFutures.getUninterruptibly(initAsync(context));
  }
}
