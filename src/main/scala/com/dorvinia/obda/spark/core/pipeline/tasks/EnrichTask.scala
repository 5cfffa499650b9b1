package com.dorvinia.obda.spark.core.pipeline.tasks

import com.dorvinia.obda.spark.core._
import com.typesafe.config.Config
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConverters._

/**
 * One enrichment step. setup loads the lookup data that the task config names (data-format,
 * input-path, optional options); run left-joins the incoming rows with it on join-columns, so
 * every row is kept and gains the lookup's other columns.
 */
class EnrichTask(config: Config, @transient sql: SparkSession) extends Serializable {

  @transient private var lookup: DataFrame = _

  def setup(): Unit = {
    lookup = sql.load(config)
  }

  def run(dataframe: DataFrame): DataFrame = {
    dataframe.join(lookup, config.getStringList("join-columns").asScala, "left")
  }
}
