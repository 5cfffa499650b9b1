/*
 * Runs the enrich and transform pipelines end to end on a shared session. Lookup data is written
 * to JSON and described by config blocks. Mapper steps are named either by an object and method or
 * by a Mapper class. Each pipeline hands its final result to a callback, and the tests capture
 * that result in a var.
 */
package com.dorvinia.obda.spark.core.pipeline

import java.nio.file.{Files, Paths}

import com.dorvinia.obda.spark.core._
import com.dorvinia.obda.spark.core.pipeline.tasks.Mapper
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.spark.SparkException
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/**
 * The object must be Serializable because its upper method runs inside Spark tasks.
 */
object Upper extends Serializable {
  def upper(value: String): String = value.toUpperCase
}

class Exclaim extends Mapper {
  /**
   * Any + String concatenates, so "ANA" becomes "ANA!".
   */
  def map(param: Any): Any = param + "!"
}

object PipelineTest {
  lazy val sql = new SparkGlobalConfiguration().sql
}

class PipelineTest {
  import PipelineTest.sql
  import sql.implicits._

  private val dir = Files.createTempDirectory(Paths.get("target"), "data").toString

  private def config(text: String): Config = ConfigFactory.parseString(text)

  /**
   * Writes df as JSON lookup data and returns the enrich block that points at it and joins on
   * joinColumn.
   */
  private def lookup(name: String, df: DataFrame, joinColumn: String): Config = {
    df.writeJSON(s"$dir/$name")
    config(s"""data-format = json, input-path = "$dir/$name", join-columns = [$joinColumn]""")
  }

  @Test def enrichTasksChainAndKeepEveryRow(): Unit = {
    val countries = lookup("countries", Seq(("lisbon", "PT")).toDF("city", "country"), "city")
    val continents = lookup("continents", Seq(("PT", "europe")).toDF("country", "continent"), "country")
    var result: DataFrame = null
    sql.createEnrichPipeline(List(countries, continents))
      .run(Seq(("ana", "lisbon"), ("bo", "lima")).toDF("name", "city"), df => result = df)
    // Each using-column join puts the join column first. Joining on city gives city, name,
    // country; joining that on country gives country, city, name, continent.
    assertEquals(Seq("country", "city", "name", "continent"), result.columns.toSeq)
    // Lima has no country, so the left joins keep bo with a null country and then a null
    // continent.
    assertEquals(Set(("ana", "europe"), ("bo", null)),
      result.select("name", "continent").as[(String, String)].collect.toSet)
  }

  @Test def transformStepsChainAndMapperClassWins(): Unit = {
    val byObject = config("mapper-object = com.dorvinia.obda.spark.core.pipeline.Upper, mapper-method = upper")
    // This block carries mapper-object, mapper-method and mapper-class together. The expected
    // "ANA!" rather than "ANA" shows that Exclaim, the mapper-class, is used in place of Upper.
    val both = byObject.withFallback(config("mapper-class = com.dorvinia.obda.spark.core.pipeline.Exclaim"))
    var result: Seq[Any] = null
    sql.createTransformPipeline(List(byObject, both))
      .run(sql.sparkContext.parallelize(Seq("ana", "bo")), rdd => result = rdd.collect.toSeq)
    assertEquals(Seq("ANA!", "BO!"), result)
  }

  @Test def emptyPipelinesDoNotCallBack(): Unit = {
    // With no steps, neither callback runs; if one did, fail would end the test.
    sql.createEnrichPipeline(Nil).run(Seq(1).toDF("id"), _ => fail("enrich callback"))
    sql.createTransformPipeline(Nil).run(sql.sparkContext.parallelize(Seq(1)), _ => fail("transform callback"))
  }

  @Test def transformStepErrors(): Unit = {
    val neither = assertThrows(classOf[Exception], () => sql.createTransformPipeline(List(config("mapper-method = upper"))))
    // A block with neither mapper-class nor mapper-object is rejected as soon as the pipeline is
    // created.
    assertTrue(neither.getMessage.startsWith("Missing required parameter"))
    val pipeline = sql.createTransformPipeline(List(config("mapper-object = com.dorvinia.obda.spark.core.pipeline.Upper, mapper-method = lower")))
    // A wrong method name passes creation and fails only when collect runs the job, wrapped in a
    // SparkException.
    val missing = assertThrows(classOf[SparkException],
      () => pipeline.run(sql.sparkContext.parallelize(Seq("ana")), rdd => rdd.collect))
    assertTrue(missing.getMessage.contains("Mapper method lower does not exists"))
  }
}
