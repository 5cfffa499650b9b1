package com.dorvinia.obda.spark.core.pipeline.tasks

/**
 * A transform step named by mapper-class. The caller's class is created with newInstance and
 * shipped to Spark's tasks inside the mapping function, so it must be serializable.
 */
trait Mapper extends Serializable {

  def map(param: Any): Any
}
