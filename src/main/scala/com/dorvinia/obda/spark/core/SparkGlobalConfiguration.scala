/*
 * Builds the job's Spark setup from a Typesafe config file named by the config-path system
 * property. Construction stops at once if the property is unset or the file is absent. It then
 * parses and resolves the file and fills one SparkConf with the master, the app name and every
 * entry under application.spark.conf. The SparkContext, SparkSession and StreamingContext are
 * built lazily from that SparkConf, and the streaming context reuses the SparkContext.
 */
package com.dorvinia.obda.spark.core

import java.io.{File, FileNotFoundException}
import java.nio.file.{Files, Paths}

import com.typesafe.config._
import org.apache.log4j._
import org.apache.spark.streaming._
import org.apache.spark.sql.SparkSession
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.JavaConverters._

final class SparkGlobalConfiguration {

	if (!sys.props.contains("config-path")) throw new Exception("System property config-path is not defined")

	{
		val configFile = sys.props("config-path")
		if (!Files.exists(Paths.get(configFile))) throw new FileNotFoundException("File %s does not exists".format(configFile))
	}

  val config: Config = ConfigFactory.parseFile(new File(sys.props("config-path"))).resolve(ConfigResolveOptions.defaults)

	/**
	 * Each value under application.spark.conf is turned into a string with toString, so a number
	 * or boolean there reaches Spark as text such as "4" or "true".
	 */
	private val sparkSettings: scala.collection.Map[String, String] = config.getObject("application.spark.conf").unwrapped().asScala.mapValues((x: Any) => x.toString)

	val conf : SparkConf = new SparkConf()
		.setMaster(config.getString("application.spark.master"))
		.setAppName(config.getString("application.app-name"))
		.setAll(sparkSettings)

	@transient lazy val logger: Logger = LogManager.getRootLogger()
	@transient lazy val sc: SparkContext = SparkContext.getOrCreate(conf)
	@transient lazy val sql: SparkSession = SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
	@transient lazy val ssc: StreamingContext = new StreamingContext(sc, getStreamingDuration)

	// Resolves the Durations factory method named after the configured time unit (e.g. seconds, milliseconds)
	private def getStreamingDuration: Duration = {
		if (config.hasPath("application.spark.microbatch.time-unit") && config.hasPath("application.spark.microbatch.interval")) {
			val durationUnit: String = config.getString("application.spark.microbatch.time-unit")
			val durationTime: Long = config.getLong("application.spark.microbatch.interval")
			// Finds a method on Durations named by the lower-cased unit, so time-unit Seconds with
			// interval 5 calls Durations.seconds(5); a unit with no such method makes getMethod
			// throw NoSuchMethodException.
			val method = Durations.getClass.getMethod(durationUnit.toLowerCase, durationTime.getClass)
			method.invoke(Durations, durationTime.asInstanceOf[AnyRef]).asInstanceOf[Duration]
		}
		else throw new Exception("Required parameters application.spark.microbatch.time-unit && application.spark.microbatch.interval are not present on application config")
	}

	/**
	 * If sc has not been used yet, this creates the SparkContext only to stop it.
	 */
	def close() {
		sc.stop()
	}
}
