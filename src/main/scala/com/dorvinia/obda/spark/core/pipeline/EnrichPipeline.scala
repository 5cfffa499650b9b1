/*
 * Chains enrichment tasks over a DataFrame: run applies the first task, then continue hands the
 * result to a new pipeline over the remaining tasks, until the last result reaches the callback
 * passed to run. setup readies every task and returns this so it can be chained.
 */
package com.dorvinia.obda.spark.core.pipeline

import com.dorvinia.obda.spark.core.pipeline.tasks.EnrichTask
import org.apache.log4j.{LogManager, Logger}
import org.apache.spark.sql.DataFrame

class EnrichPipeline (jobList:List[EnrichTask]) extends Serializable{

  @transient lazy val logger:Logger = LogManager.getLogger(this.getClass.getName)
  /**
   * Set by run and read by continue, so continue must follow a run on the same instance.
   */
  @transient var onPipelineFinish: (DataFrame) => Unit = null

  def setup():EnrichPipeline = {
    jobList.foreach(task => task.setup())
    this
  }

  def run( dataframe: DataFrame, callback: (org.apache.spark.sql.DataFrame) => (Unit) ) {


    onPipelineFinish = callback

    if(jobList.nonEmpty){

      val currentTask = jobList.head
      val taskResult = currentTask.run(dataframe)

      continue(taskResult)
    }

  }

  def continue(response: org.apache.spark.sql.DataFrame) = {

    val depuredJobList = jobList.tail

      if(depuredJobList.length > 0){
        val subPipeline = new EnrichPipeline(depuredJobList)

        subPipeline.run(response, onPipelineFinish)
      } else{
        logger.info("No jobs left to invoke, invoking taskCompletedCallback")
        onPipelineFinish(response)
      }

    }

}
