/*
 * Exercises the core read, write, save and load extensions against a real Spark session. It covers
 * the four file formats, the config-driven performSave and load, and a streaming round trip. All
 * tests share one session, while each test instance writes under its own temporary directory.
 */
package com.dorvinia.obda.spark.core

import java.nio.file.{Files, Paths}

import com.typesafe.config.{Config, ConfigFactory}
import org.junit.Assert._
import org.junit.Test

case class Person(city: String, name: String)

object CoreTest {
  /**
   * The lazy val lives in the companion object, so every test instance shares one session, built
   * on first use.
   */
  lazy val sql = new SparkGlobalConfiguration().sql
}

class CoreTest {
  import CoreTest.sql
  import sql.implicits._

  /**
   * JUnit 4 makes a new instance per test, so each test gets a fresh directory.
   * Files.createTempDirectory needs target to exist in the working directory.
   */
  private val dir = Files.createTempDirectory(Paths.get("target"), "data").toString
  private val people = Seq(Person("lisbon", "ana"), Person("porto", "bo"))
  private val header = Map("header" -> "true")

  /**
   * Reads from input-path and saves to the same path plus ".out" with overwrite. CSV gets header =
   * true so that load can map the columns back onto Person.
   */
  private def block(format: String, path: String): Config = ConfigFactory.parseString(
    s"""data-format = "$format", input-path = "$path", save-path = "$path.out", save-mode = overwrite""" + (if (format == "csv") ", options.header = true" else ""))

  private def sorted(rows: Seq[Person]) = rows.sortBy(_.name)

  @Test def writesAppendByDefaultAndReadsBackEveryFormat(): Unit = {
    val df = people.toDF()
    // Each format is written twice with no mode given, so the read-back expects both rows twice.
    for (_ <- 1 to 2) {
      df.writeCSV(s"$dir/csv", options = header)
      df.writeJSON(s"$dir/json")
      df.writeParquet(s"$dir/parquet")
      df.writeAvro(s"$dir/avro")
    }
    val twice = sorted(people ++ people)
    Seq(sql.readCSV(s"$dir/csv", header), sql.readJSON(s"$dir/json"), sql.readParquet(s"$dir/parquet"),
      sql.readAvro(s"$dir/avro")).foreach(read => assertEquals(twice, sorted(read.as[Person].collect)))

    // This is ana's row as a JSON line. Because that row was written twice, each JSON-returning
    // reader should yield it exactly twice.
    val json = """{"city":"lisbon","name":"ana"}"""
    Seq(sql.readCSVJSON(s"$dir/csv", header), sql.readJSONJSON(s"$dir/json"), sql.readParquetJSON(s"$dir/parquet"),
      sql.readAvroJSON(s"$dir/avro")).foreach(read => assertEquals(2, read.collect.count(_ == json)))

    Seq(sql.readCSVRDD[Person](s"$dir/csv", header), sql.readJSONRDD[Person](s"$dir/json"),
      sql.readParquetRDD[Person](s"$dir/parquet"), sql.readAvroRDD[Person](s"$dir/avro"))
      .foreach(read => assertEquals(twice, sorted(read.collect)))
  }

  @Test def savesAndLoadsAsTheConfigBlockSays(): Unit = {
    for (format <- Seq("csv", "json", "parquet", "avro")) {
      val source = s"$dir/$format"
      val config = block(format, source)
      // Saving twice with save-mode overwrite should leave one copy. Nothing should appear at
      // input-path, because the save goes to save-path.
      people.toDF().performSave(config)
      people.toDF().performSave(config)
      assertFalse(Files.exists(Paths.get(source)))
      assertEquals(people, sorted(sql.load(block(format, s"$source.out")).as[Person].collect))
    }
  }

  @Test def unknownFormatIsAMatchError(): Unit = {
    // orc is not one of the handled formats, so both the reader and the writer fail with a
    // MatchError.
    assertThrows(classOf[MatchError], () => sql.load(block("orc", dir)))
    assertThrows(classOf[MatchError], () => people.toDF().performSave(block("orc", dir)))
  }

  @Test def readsAndWritesAStream(): Unit = {
    Files.write(Paths.get(dir, "lines.txt"), "one\ntwo\n".getBytes)
    // The fresh directory holds only lines.txt, so the text stream reads exactly its two lines.
    val stream = sql.read_Stream("text", Map("path" -> dir))
    assertTrue(stream.isStreaming)
    stream.write_Stream("memory", Map("queryName" -> "lines"))
    val query = sql.streams.active.find(_.name == "lines").get
    try {
      // processAllAvailable blocks until the memory sink has all the available lines in the
      // "lines" table. The finally block stops the query so it does not keep running on the shared
      // session.
      query.processAllAvailable()
      assertEquals(Seq("one", "two"), sql.table("lines").as[String].collect.sorted.toSeq)
    } finally query.stop()
  }
}
