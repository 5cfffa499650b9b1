/*
 * Adds factory methods to SparkSession: one builds an enrichment pipeline from one task per config
 * and runs each task's setup, the other turns each config into an element function by reflection
 * and builds a transform pipeline from them.
 */
package com.dorvinia.obda.spark.core

import com.dorvinia.obda.spark.core.pipeline.tasks.{EnrichTask, Mapper}
import com.typesafe.config.Config
import org.apache.spark.sql.SparkSession

package object pipeline {

  implicit class PipelineHelper(sql: SparkSession) {

    def createEnrichPipeline(conf:List[Config]): EnrichPipeline ={
      val tasks = conf.map(config => new EnrichTask(config,sql))toList

      new EnrichPipeline(tasks).setup()
    }

    def createTransformPipeline(conf:List[Config]): TransformPipeline = {

      val tasks = conf
        .map(config => createFunction(config))
        .filter(_ != null)
        .toList

      new TransformPipeline(tasks)
    }

    /**
     * Builds a function from mapper-object (a Scala object and method name, both required
     * together) or mapper-class (a Mapper with a no-argument constructor); if both are set,
     * mapper-class wins because it is assigned last; if neither is set, it throws.
     */
    private def createFunction(config: Config): Any => Any ={

      var mapperFunction: Any => Any =null

      if (config.hasPath("mapper-object")){

        val mapperObject = config.getString("mapper-object")
        val mapperMethod = config.getString("mapper-method")

        // Scala objects expose their singleton instance through the static MODULE$ field
        val clazz = Class.forName(mapperObject + "$")
        val moduleField = clazz.getField("MODULE$")

        val classType = moduleField.getType
        val invocableObject = moduleField.get(classType)

        mapperFunction = (o:Any) => {

          // The method is looked up by name on every call; with overloads the first declared match
          // is taken.
          val methodFiltering = invocableObject.getClass.getDeclaredMethods.filter(_.getName == mapperMethod)

          if (methodFiltering.length > 0) {
            val method = methodFiltering.head
            method.invoke(invocableObject, o.asInstanceOf[AnyRef])
          } else throw new Exception("Mapper method %s does not exists".format(mapperMethod))

        }
      }

      if(config.hasPath("mapper-class")){

        val mapperClass = config.getString("mapper-class")

        val clazz = Class.forName(mapperClass)
        val mapper: Mapper = clazz.newInstance().asInstanceOf[Mapper]

        mapperFunction = (param:Any) => mapper.map(param)
      }

      if (mapperFunction == null)
        throw new Exception("Missing required parameter mapper-class or mapper-object you must specify one")

      mapperFunction

    }

  }
}
