/*
 * Checks how SparkGlobalConfiguration builds Spark from the file named by the config-path system
 * property. Helpers swap that property, or layer overrides onto the test config through a
 * temporary file, and always restore the original value afterwards. The remaining tests check the
 * resulting settings, the shared contexts, the streaming batch interval and close.
 */
package com.dorvinia.obda.spark.core

import java.io.FileNotFoundException
import java.nio.file.Files

import org.apache.spark.streaming.{Duration, Milliseconds}
import org.junit.Assert._
import org.junit.Test

class SparkGlobalConfigurationTest {

  /**
   * This is the value present when the test instance is created; every helper restores config-path
   * to it.
   */
  private val testConfig = sys.props("config-path")

  /** Runs body with config-path set to path, or unset when path is null, then sets it back. */
  private def withConfigPath[T](path: String)(body: => T): T = {
    if (path == null) sys.props -= "config-path" else sys.props("config-path") = path
    try body finally sys.props("config-path") = testConfig
  }

  /** Runs body with config-path naming a file that includes the test config and then text. */
  private def withConfig[T](text: String)(body: => T): T = {
    val file = Files.createTempFile("application", ".conf")
    // The HOCON include pulls in the whole test config, and text follows it, so a key set in text
    // overrides the included value.
    Files.write(file, s"""include file("$testConfig")\n$text""".getBytes)
    withConfigPath(file.toString)(body)
  }

  private def batchInterval(global: SparkGlobalConfiguration): Duration = {
    // The interval is read back through reflection: graph is called on the streaming context, then
    // batchDuration on the result.
    val graph = global.ssc.getClass.getMethod("graph").invoke(global.ssc)
    graph.getClass.getMethod("batchDuration").invoke(graph).asInstanceOf[Duration]
  }

  @Test def configuresSparkFromTheFileNamedByConfigPath(): Unit = {
    val global = new SparkGlobalConfiguration
    assertEquals("obda-spark-test", global.config.getString("application.app-name"))
    // local[2] and two shuffle partitions are the values the test config file supplies.
    assertEquals("local[2]", global.conf.get("spark.master"))
    assertEquals("obda-spark-test", global.conf.get("spark.app.name"))
    assertEquals("2", global.conf.get("spark.sql.shuffle.partitions"))
  }

  @Test def failsWithoutThePropertyOrTheFile(): Unit = {
    withConfigPath(null) {
      assertEquals("System property config-path is not defined",
        assertThrows(classOf[Exception], () => new SparkGlobalConfiguration).getMessage)
    }
    withConfigPath(testConfig + ".missing") {
      // When the property names a path with no file behind it, construction fails with
      // FileNotFoundException rather than a config error.
      assertThrows(classOf[FileNotFoundException], () => new SparkGlobalConfiguration)
    }
  }

  @Test def buildsTheContextsOnceWithHive(): Unit = {
    val global = new SparkGlobalConfiguration
    // Both calls must return the same session object, and its context must be the sc field.
    assertSame(global.sql, global.sql)
    assertSame(global.sc, global.sql.sparkContext)
    assertEquals("hive", global.sql.conf.get("spark.sql.catalogImplementation"))
    assertTrue(global.sql.catalog.databaseExists("default"))
  }

  @Test def streamingContextTakesTheMicroBatchInterval(): Unit = {
    // The test config's microbatch interval and time-unit together give 250 milliseconds.
    assertEquals(Milliseconds(250), batchInterval(new SparkGlobalConfiguration))
  }

  @Test def streamingContextNeedsBothKeysAndAKnownUnit(): Unit = {
    withConfig("application.spark.microbatch.interval = null") {
      // With the interval set to null, the failure names the key
      // application.spark.microbatch.interval.
      val error = assertThrows(classOf[Exception], () => new SparkGlobalConfiguration().ssc)
      assertTrue(error.getMessage.contains("application.spark.microbatch.interval"))
    }
    withConfig("application.spark.microbatch.time-unit = fortnights") {
      // An unknown time-unit surfaces as NoSuchMethodException, not as a configuration error.
      assertThrows(classOf[NoSuchMethodException], () => new SparkGlobalConfiguration().ssc)
    }
  }

  @Test def closeStopsTheSharedContext(): Unit = {
    val global = new SparkGlobalConfiguration
    val context = global.sql.sparkContext
    // close must stop the SparkContext that the session uses.
    global.close()
    assertTrue(context.isStopped)
  }
}
