package com.dorvinia.obda.spark

import scala.util.Try
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.functions.struct
import org.apache.spark.sql.DataFrame

/**Provee metodos para manipulacion de columnas. 
 * Permite agrupar campos en una sola columnas y elimina las demas.*/
package object sql {
  
  /**Los modos de agrupacion de campos para un DataFrame. 
   * 
   * example: 
   *  Permissive (No le importa que las columnas del arreglo de campos no existan dentro del DataFrame)
   *  Restrictive (Si le importa) 
   *  Logical (Solo agrupa los campos que existen y omite los grupos vacios)
   */
  object GroupMode extends Enumeration with Serializable{
    /**Agrupa los campos aun cuando no existan en el DataFrame, y en caso de que dontDropColumns no existen, los crea*/
    val PERMISSIVE = Value
    /**Agrupa los campos que encuentra en el DataFrame, y los dontDropColumns que si existen, en caso contrario no hace nada*/
    val RESTRICTIVE = Value
    /**Agrupa solo los campos que existen; si un grupo no tiene campos existentes no se crea*/
    val LOGICAL = Value
  }
  
  /**Provee de metodos de agrupaciones a nivel columnas para un DataFrame
   * 
   * 
   * */
  implicit class ColumnUtil(df: DataFrame) {
    
    /**Verifica si un DataFrame tiene ddeterminado campo*/
    def hasColumn(columnName: String) = Try(df(columnName)).isSuccess

    /**Agrupa campos de un DataFrame en columnas de tipo struct.
     * 
     * @param fieldGroupping el campo (nombre de tipo string) y los campos (nombre de los campos en arreglo de tipo string) a ser agrupados
     * @param dontDropColumns los campos que no se deben de eliminar despues de agrupados los campos del anterior parametro "fieldGroupping"
     * @param groupMode el modo de agrupacion (GroupMode: Permissive, Restrictive, Logical)
     * 
     * */
    def groupFields(fieldGroupping : Array[(String,Array[String])], dontDropColumns:Array[String],
        groupMode : GroupMode.Value = GroupMode.RESTRICTIVE) : DataFrame = 
       groupMode match {
         case GroupMode.PERMISSIVE =>
            groupFieldsPermissive(fieldGroupping, dontDropColumns)
         case GroupMode.RESTRICTIVE =>
            groupFieldsRestrictive(fieldGroupping, dontDropColumns)
         case GroupMode.LOGICAL =>
            groupFieldsLogical(fieldGroupping,dontDropColumns)
       }
            
    /**
     * Existence is checked with hasColumn against the original DataFrame, never against the one
     * being built in the fold, so a struct column added by an earlier group is not seen as a field
     * of a later group.
     */
    private def groupFieldsLogical(fieldGroupping : Array[(String,Array[String])], dontDropColumns:Array[String]) : DataFrame = {
       val foundDontDropColumns = dontDropColumns.filter { hasColumn(_) }
       
       val columnsToDrop = fieldGroupping
            .map{ case(_, arrayGroup) =>  arrayGroup  }
            .flatten
            .filter { !foundDontDropColumns.contains(_) }
            
       val groupedDataFrame = 
         fieldGroupping.foldLeft(df) {
           case(internalDataFrame, groupableField) =>

             val foundGroupableFields = groupableField._2.filter { hasColumn(_) }

             // A group with no existing fields is skipped, so no empty struct column is created
             // for it.
             if (foundGroupableFields.length > 0) {
               val grouppedColumns = struct(
                 foundGroupableFields
                  .map { internalDataFrame(_)}
                  :_*)
                  
               internalDataFrame.withColumn(groupableField._1, grouppedColumns)
             } else internalDataFrame
         }
       
       // Dropping runs after every struct is built, because the structs still reference the source
       // columns. A group named like one of its own fields is dropped here too, unless it is
       // listed in dontDropColumns.
       groupedDataFrame.drop(columnsToDrop.distinct:_*)
    }
    
    private def groupFieldsPermissive(fieldGroupping : Array[(String,Array[String])], dontDropColumns:Array[String]) : DataFrame = {
      val missingDontDropColumns = dontDropColumns
          .filter{!hasColumn(_)}
          .map{ x => (x,"0")}
          
      val missingGroupFields = fieldGroupping
          .map{case(_, arrayGroup) => arrayGroup}
          .flatten
          .filter{!hasColumn(_)}
          .map{ x => (x,null)}
          
      val columnsToDrop = fieldGroupping
          .map{ case(_, arrayGroup) => arrayGroup}
          .flatten
          .filter{ !dontDropColumns.contains(_) }
          
      val fillColumns = missingDontDropColumns ++ missingGroupFields
      
      // Missing columns must be added before grouping, otherwise internalDataFrame(colName) fails
      // to resolve.
      val normalizedDF = fillColumns
          .foldLeft(df) {
            case (dataframe, column) => 
              dataframe.withColumn(column._1, lit(column._2))
          }
      
      val groupedDataFrame = fieldGroupping.foldLeft(normalizedDF){ 
        case (internalDataFrame,groupableField) => 
          
          val grouppedColumns = struct(
            groupableField._2.map { colName => internalDataFrame(colName) }:_*
          )
          internalDataFrame.withColumn(groupableField._1, grouppedColumns)
      }
      
      groupedDataFrame.drop(columnsToDrop.distinct:_*)
    }
    
    private def groupFieldsRestrictive(fieldGroupping : Array[(String,Array[String])], dontDropColumns:Array[String]) : DataFrame	= {
      // Only top-level names from df.columns are confirmed here.
      val dontDropColumnsConfirmed = df.columns.filter(dontDropColumns.contains(_))
      val columnsToDrop = fieldGroupping
          .map{ case (_,arrayGroup) => arrayGroup }
          .flatten
          .filter { hasColumn(_) }
          .filter { !dontDropColumnsConfirmed.contains(_)}
      
      val groupedDataFrame = fieldGroupping.foldLeft(df) {
        case (internalDataFrame, groupableField) => 
          
          val confirmedFields = groupableField._2.filter { hasColumn(_) }
          // A group whose fields all are missing still gets a struct with no fields, unlike the
          // logical mode.
          val grouppedColumns = struct(
            confirmedFields.map { internalDataFrame(_) }:_*
          )
          
          internalDataFrame.withColumn(groupableField._1, grouppedColumns)
      }
      
      // distinct removes fields that are shared by several groups.
      groupedDataFrame.drop(columnsToDrop.distinct:_*)
    }    
    
    /**Suffix all columns of a dataframe with a string
     * @param suffix the string to append at the end
     * @return a dataframe with all the columns suffixed
     * */
    def suffixColumns(suffix : String) = {
      // Example: column "id" with suffix "x" becomes "id_x", and column order is kept.
      val fields = for(fieldName <- df.columns)
        yield df(fieldName).alias(f"${fieldName}_${suffix}")
      df.select(fields:_*)
    }
    
    /**Preffix all columns of a dataframe with a string
     * @param preffix the string to append at the beggining
     * @return a dataframe with all the columns preffixed
     * */
    def preffixColumns(preffix : String) = {
      val fields = for(fieldName <- df.columns)
          yield df(fieldName).alias(f"${preffix}_${fieldName}")
      df.select(fields:_*)
    }
    
    /**Suffix spiecific columns of a dataframe with a string
     * @param suffix the string to append at the end
     * @param fieldsToBeSuffixed columns to be suffixed
     * @return a dataframe with the given columns suffixed
     * */
    def suffixColumns(suffix : String, fieldsToBeSuffixed : Array[String]) = {
      // Columns that are not listed keep their name and position.
      val fields = for(fieldName <- df.columns)
          yield if(fieldsToBeSuffixed.contains(fieldName)) df(fieldName).alias(f"${fieldName}_${suffix}") else df(fieldName)
      df.select(fields:_*)
    }
    
    /**Preffix specific columns of a dataframe with a string
     * @param preffix the string to append at the beggining
     * @param fieldsToBePreffixed columns to be preffixed
     * @return a dataframe with the given columns preffixed
     * */
    def preffixColumns(preffix : String, fieldsToBePreffixed : Array[String]) = {
      val fields = for(fieldName <- df.columns)
        yield if(fieldsToBePreffixed.contains(fieldName)) df(fieldName).alias(f"${preffix}_${fieldName}") else df(fieldName)
      df.select(fields:_*)
    }
  }
}
