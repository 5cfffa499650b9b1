/*
 * Applies a list of element functions to an RDD one after another, each mapped over the previous
 * result by a new pipeline built on the remaining functions, then passes the final RDD to the
 * callback given to run.
 */
package com.dorvinia.obda.spark.core.pipeline

import org.apache.log4j.{LogManager, Logger}
import org.apache.spark.rdd.RDD

class TransformPipeline(jobList:List[Any => Any]) {

  @transient lazy val logger:Logger = LogManager.getLogger(this.getClass.getName)
  @transient var onPipelineFinish:(RDD[_]) => Unit = null

  def run(initDataset:RDD[_], callback:(RDD[_]) => Unit): Unit ={

    onPipelineFinish = callback

    if (jobList.nonEmpty){

      val mapperFunction = jobList.head
      // Spark maps lazily, so no data is processed here.
      val taskResult = initDataset.map(x => mapperFunction(x))

      continue(taskResult)
    }
  }

  def continue(response:RDD[Any]): Unit ={
    val depuredJobList = jobList.tail

    if (depuredJobList.length>0){
      val subPipeline = new TransformPipeline(depuredJobList)
      subPipeline.run(response, onPipelineFinish)
    } else{
      logger.info("No jobs left to invoke, invoking taskCompletedCallback")
      onPipelineFinish(response)
    }

  }
}
