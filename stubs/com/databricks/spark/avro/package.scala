// Stand-in for com.databricks.spark.avro, which is published only for Scala 2.10/2.11 and Spark 2.
// Its two implicit classes hand avro(path) on to Spark's own Avro source (spark-avro, format "avro").
package com.databricks.spark

import org.apache.spark.sql.{DataFrame, DataFrameReader, DataFrameWriter}

package object avro {

  implicit class AvroDataFrameReader(reader: DataFrameReader) {
    def avro(path: String): DataFrame = reader.format("avro").load(path)
  }

  implicit class AvroDataFrameWriter[T](writer: DataFrameWriter[T]) {
    def avro(path: String): Unit = writer.format("avro").save(path)
  }
}
