package com.dorvinia.obda.spark.example

import com.dorvinia.obda.spark.core._
import com.dorvinia.obda.spark.core.pipeline._
import com.dorvinia.obda.spark.sql._

/**
 * Loads people from CSV, enriches them with their city's country from JSON, groups the columns
 * into a person and a place, saves the result as JSON and prints it.
 */
object Example {

  def main(args: Array[String]): Unit = {
    val global = new SparkGlobalConfiguration
    val blocks = global.config.getConfig("example")
    val people = global.sql.load(blocks.getConfig("people"))

    global.sql.createEnrichPipeline(List(blocks.getConfig("cities"))).run(people, enriched => {
      val grouped = enriched.groupFields(Array("person" -> Array("name", "age"), "place" -> Array("city", "country")), Array("id"))
      grouped.performSave(blocks.getConfig("save"))
      grouped.orderBy("id").show(false)
    })
    global.close()
  }
}
