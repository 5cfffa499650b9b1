/*
 * Adds format-based read and write helpers to SparkSession and DataFrame through implicit classes,
 * so calls like spark.readCSV(path) or df.writeParquet(path) compile once this package is
 * imported. Readers return a DataFrame, an RDD holding one JSON string per row, or a typed RDD
 * through an Encoder. Writers use the append save mode unless given another. The load and
 * performSave methods choose the reader or writer from a config block's data-format key and pass
 * on its optional options object.
 */
package com.dorvinia.obda.spark

import com.databricks.spark.avro.{AvroDataFrameReader, AvroDataFrameWriter}
import com.typesafe.config.Config

import org.apache.spark.sql.{DataFrame, Encoder}
import org.apache.spark.sql.SparkSession

import org.apache.spark.rdd.RDD

import scala.collection.JavaConverters._

package object core {

  implicit class SQLUtil(sql: SparkSession) {

    @transient private lazy val emptyMap : Map[String, String] = Map[String, String]()
    @transient private lazy val DEFAULT_DF_MODE : String = "append"
    @transient private lazy val emptyProperties: java.util.Properties = new java.util.Properties

    /**
     * Options are set on the reader before the format call; the default empty map adds none.
     */
    def readAvro(path: String, options: Map[String, String] = emptyMap): DataFrame = {
      sql.read.options(options).avro(path)
    }

    def readParquet(path: String, options: Map[String, String] = emptyMap): DataFrame = {
      sql.read.options(options).parquet(path)
    }
    
    def readCSV(path: String, options: Map[String, String] = emptyMap): DataFrame = {
      sql.read.options(options).csv(path)
    }
    
    def read_Stream(format: String, options: Map[String, String] = emptyMap): DataFrame = {
      sql.readStream.format(format).options(options).load()
    }

    def readJSON(path: String, options: Map[String, String] = emptyMap): DataFrame = {
      sql.read.options(options).json(path)
    }

    /**
     * Reads through readParquet, then turns each row into one JSON text line, e.g. a row with id=1
     * and name=a becomes {"id":1,"name":"a"}.
     */
    def readParquetJSON(path: String, options: Map[String, String] = emptyMap): RDD[String] = {
      readParquet(path, options).toJSON.rdd
    }

    def readCSVJSON(path: String, options: Map[String, String] = emptyMap): RDD[String] = {
      readCSV(path, options).toJSON.rdd
    }

    def readJSONJSON(path: String, options: Map[String, String] = emptyMap): RDD[String] = {
      readJSON(path, options).toJSON.rdd
    }

    def readAvroJSON(path: String, options: Map[String, String] = emptyMap): RDD[String] = {
      readAvro(path, options).toJSON.rdd
    }

    /**
     * as[U] maps columns to the fields of U by name, so every field of U must appear in the file's
     * schema or the conversion fails.
     */
    def readAvroRDD[U: Encoder](path: String, options: Map[String, String] = emptyMap): RDD[U] = {
      readAvro(path, options).as[U].rdd
    }

    def readJSONRDD[U: Encoder](path: String, options: Map[String, String] = emptyMap): RDD[U] = {
      readJSON(path, options).as[U].rdd
    }

    def readCSVRDD[U: Encoder](path: String, options: Map[String, String] = emptyMap): RDD[U] = {
      readCSV(path, options).as[U].rdd
    }

    def readParquetRDD[U: Encoder](path: String, options: Map[String, String] = emptyMap): RDD[U] = {
      readParquet(path, options).as[U].rdd
    }

    /**
     * Needs the keys data-format and input-path in the given block; options may be absent, and its
     * values are turned into strings. A data-format other than csv, json, parquet or avro matches
     * no case and throws a MatchError.
     */
    def load(config : Config) : DataFrame = {
      val format = config.getString("data-format")
      val path = config.getString("input-path")
      val options = {
        if(config.hasPath("options")) config.getObject("options").unwrapped().asScala.mapValues((x: Any) => x.toString)
        else Map[String,String]()
      }

      format match {
        // toMap copies the converted map into the immutable Map that the readers take.
        case "csv" => readCSV(path = path, options = options.toMap)
        case "json" => readJSON(path = path, options = options.toMap)
        case "parquet" => readParquet(path = path, options = options.toMap)
        case "avro" => readAvro(path = path, options = options.toMap)
      }
    }

  }

  implicit class DataFrameUtil(df: DataFrame) {

    @transient private lazy val emptyMap : Map[String, String] = Map[String, String]()
    @transient private lazy val DEFAULT_DF_MODE : String = "append"

    /**
     * saveMode is handed to Spark as a string such as append, overwrite, ignore or error; with the
     * default append, new files are added beside whatever is already at path.
     */
    def writeAvro(path: String, saveMode : String = DEFAULT_DF_MODE, options: Map[String, String] = emptyMap) = {
      df.write.mode(saveMode).options(options).avro(path)
    }

    def writeParquet(path: String, saveMode : String = DEFAULT_DF_MODE, options: Map[String, String] = emptyMap) = {
      df.write.mode(saveMode).options(options).parquet(path)
    }

    def writeCSV(path: String, saveMode : String = DEFAULT_DF_MODE, options: Map[String, String] = emptyMap) = {
      df.write.mode(saveMode).options(options).csv(path)
    }

    def writeJSON(path: String, saveMode : String = DEFAULT_DF_MODE, options: Map[String, String] = emptyMap) = {
      df.write.mode(saveMode).options(options).json(path)
    }
    
    /**
     * df must come from a streaming source such as read_Stream; start launches the query and
     * returns at once, without waiting for data.
     */
    def write_Stream(format: String, options: Map[String, String] = emptyMap): Unit = {
      df.writeStream.format(format).options(options).start
    }
    
    /**
     * save-path, save-mode and data-format are all required here, while options may be absent; a
     * format outside the four cases throws a MatchError.
     */
    def performSave(config: Config) {
      val format = config.getString("data-format")
      val path = config.getString("save-path")
      val saveMode = config.getString("save-mode")
      val options = {
        if(config.hasPath("options")) config.getObject("options").unwrapped().asScala.mapValues((x: Any) => x.toString)
        else Map[String,String]()
      }

      format match {
        case "csv" => writeCSV(path = path, saveMode = saveMode, options = options.toMap)
        case "json" => writeJSON(path = path, saveMode = saveMode, options = options.toMap)
        case "parquet" => writeParquet(path = path, saveMode = saveMode, options = options.toMap)
        case "avro" => writeAvro(path = path, saveMode = saveMode, options = options.toMap)
      }

    }

  }

}
